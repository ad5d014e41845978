/*
 * Turns a billing response code into its name for the game's scripts, giving the code's decimal
 * text when it falls outside the known range.
 */
package com.syviria.beans;

public class NativeMethodErrorCode {
    // The names of BillingClient.BillingResponseCode from -3 on.
    private static final String[] NAMES = {"SERVICE_TIMEOUT", "FEATURE_NOT_SUPPORTED", "SERVICE_DISCONNECTED",
            "OK", "USER_CANCELED", "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE",
            "DEVELOPER_ERROR", "ERROR", "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};

    public static String int2String(int code) {
        // Shifts codes so -3 lands on index 0: 4 gives index 7, ITEM_UNAVAILABLE, while 9 gives
        // index 12, past the end, so "9".
        int index = code + 3;
        return index >= 0 && index < NAMES.length ? NAMES[index] : Integer.toString(code);
    }
}
