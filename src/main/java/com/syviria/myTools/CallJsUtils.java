/*
 * Formats one call to the script entry point, quoting the payload as a script string, and queues
 * it on the activity's GL thread; e.g. flow 3, status 4 and payload USER_CANCELED give
 * onNativeCallScript(3,4,"USER_CANCELED").
 */
package com.syviria.myTools;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/** Calls the game's script function onNativeCallScript(flow, status, payload) on the engine's GL thread. */
public class CallJsUtils {
    public static void onNativeCallScript(AppActivity activity, int flow, int status, String payload) {
        // A JSON string is a JS string literal too.
        String script = "onNativeCallScript(" + flow + "," + status + "," + JSONObject.quote(payload) + ")";
        // The text is built before scheduling, so the queued task only evaluates a finished
        // string.
        activity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }
}
