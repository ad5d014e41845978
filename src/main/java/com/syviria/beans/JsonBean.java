/*
 * Keeps a bean's fields in insertion order and builds a fresh JSON string from them on each call.
 */
package com.syviria.beans;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** A bean that the game's scripts receive as a JSON object of its fields. */
class JsonBean {
    final Map<String, Object> fields = new LinkedHashMap<>();

    public String object2Jsonstr() {
        return new JSONObject(fields).toString();
    }
}
