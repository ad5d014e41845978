/*
 * Collects token beans into one array that serializes under the key tokenInfoList.
 */
package com.syviria.beans;

import java.util.ArrayList;
import java.util.List;

/** Its keys are the ones that GameBillingHelper.verifyCachePurchaseToken reads back. */
public class IAPTokenListInfo extends JsonBean {
    private final List<Object> tokenInfoList = new ArrayList<>();
    {
        fields.put("tokenInfoList", tokenInfoList);
    }

    public void add(IAPTokenInfo iapTokenInfo) {
        // Adds the bean's own field map rather than the bean, so the array holds plain maps.
        tokenInfoList.add(iapTokenInfo.fields);
    }
}
