/*
 * Collects product beans into one array serialized under productInfoList; each add stores the
 * bean's field map itself.
 */
package com.syviria.beans;

import java.util.ArrayList;
import java.util.List;

public class IAProductListInfo extends JsonBean {
    private final List<Object> productInfoList = new ArrayList<>();
    {
        fields.put("productInfoList", productInfoList);
    }

    public void add(IAProductInfo iaProductInfo) {
        productInfoList.add(iaProductInfo.fields);
    }
}
