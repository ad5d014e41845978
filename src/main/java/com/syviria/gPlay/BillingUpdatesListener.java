/*
 * Receives the billing manager's results, one callback per asynchronous answer, each carrying the
 * client's raw codes or lists.
 */
package com.syviria.gPlay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingUpdatesListener {
    /**
     * result is a BillingResponseCode; sku, token, isCache and serviceOId are echoed from the
     * purConsumeAsync call.
     */
    void onConsumeFinished(String sku, String token, int result, boolean isCache, String serviceOId);
    void onPurchasesSuccess(List<Purchase> purchases);
    void onPurchasesCancel();
    void onPurchasesError(int errorCode);
    void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    void onCacheVerifyPurchaseToken(List<Purchase> purchaseList);
}
