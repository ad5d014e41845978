/*
 * Wraps one Google Play BillingClient: it connects when built, keeps the last connection code,
 * product details and purchase lists, and forwards each asynchronous answer to the listener.
 * Products must be queried before handlePurchase can find them. Purchase results come back through
 * onPurchasesUpdated, because this object registers itself as the client's listener; unconsumed
 * purchases come from queryCachePurchases and are consumed through purConsumeAsync.
 */
package com.syviria.gPlay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

/** Drives the Google Play BillingClient and reports its answers to a BillingUpdatesListener. */
public class BillingManager implements PurchasesUpdatedListener {
    // The app's licence key from its store console; it is not in these sources.
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    private final AppActivity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Starts as SERVICE_DISCONNECTED and changes only in the connection callbacks below.
     */
    private int billingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
    /**
     * Details from the last query that returned a list; handlePurchase can buy only what is here.
     */
    private List<SkuDetails> querySkuDetails = new ArrayList<>();
    /**
     * Each delivery from the client replaces these lists; nothing is merged.
     */
    private List<Purchase> cachePurchases = new ArrayList<>();
    private List<Purchase> normalPurchases = new ArrayList<>();

    public BillingManager(AppActivity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // setListener(this) routes purchase results to onPurchasesUpdated; the library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    public void querySkuDetailsAsync(List<String> skuList) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (skuDetailsList != null) {
                // A null list keeps the earlier details, so a failed query leaves earlier products
                // buyable; the listener still gets the raw result and list.
                querySkuDetails = skuDetailsList;
            }
            listener.onQuerySkuDetailsFinished(billingResult, skuDetailsList);
        });
    }

    /**
     * Launches the first queried SKU with this id; only a failed launch is reported here, and the
     * purchase outcome arrives later through onPurchasesUpdated.
     */
    public void handlePurchase(String skuId) {
        for (SkuDetails skuDetails : querySkuDetails) {
            if (skuDetails.getSku().equals(skuId)) {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                int code = billingClient.launchBillingFlow(activity, params).getResponseCode();
                if (code != BillingResponseCode.OK) {
                    listener.onPurchasesError(code);
                }
                return;
            }
        }
        // Reached when the id isn't among the queried details, e.g. buying before any query, which
        // the listener sees as ITEM_UNAVAILABLE.
        listener.onPurchasesError(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingResponseCode.OK) {
            // A null list on OK becomes empty, so onPurchasesSuccess never receives null from
            // here.
            normalPurchases = purchases != null ? purchases : new ArrayList<>();
            listener.onPurchasesSuccess(normalPurchases);
        } else if (code == BillingResponseCode.USER_CANCELED) {
            listener.onPurchasesCancel();
        } else {
            listener.onPurchasesError(code);
        }
    }

    public void queryCachePurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            // Neither the result code nor the list is checked; the cache and the listener take the
            // list as delivered.
            cachePurchases = purchases;
            listener.onCacheVerifyPurchaseToken(purchases);
        });
    }

    public void purConsumeAsync(String sku, String token, String serviceOrderId, boolean isCache) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        // The consume callback carries only a result and token, so sku, order id and isCache are
        // captured here and passed back with them.
        billingClient.consumeAsync(params, (billingResult, purchaseToken) -> listener.onConsumeFinished(
                sku, token, billingResult.getResponseCode(), isCache, serviceOrderId));
    }

    /**
     * This and the other list getters return the live lists, not copies.
     */
    public List<SkuDetails> getQuerySkuDetails() {
        return querySkuDetails;
    }

    public String getBase64EncodedPublicKey() {
        return BASE_64_ENCODED_PUBLIC_KEY;
    }

    public List<Purchase> getCachePurchases() {
        return cachePurchases;
    }

    public List<Purchase> getNormalPurchases() {
        return normalPurchases;
    }

    public void destroy() {
        // Called from the activity's onDestroy.
        billingClient.endConnection();
    }
}
