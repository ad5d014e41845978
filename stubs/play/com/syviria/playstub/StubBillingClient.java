// Stand-in for the Google Play billing service, which can't be reached here; its shadow of
// BillingClient.Builder hands it out. It serves the run's `products`, answers every purchase
// unpaid (USER_CANCELED) unless a test sets `paid`, and keeps paid purchases owned until consumed.
package com.syviria.playstub;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class StubBillingClient extends BillingClient {
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static boolean available = true;
    public static boolean paid;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public static void reset() {
        products.clear();
        owned.clear();
        available = true;
        paid = false;
    }

    @Implements(BillingClient.Builder.class)
    public static class BuilderShadow {
        @RealObject
        private BillingClient.Builder realBuilder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return realBuilder;
        }

        @Implementation
        protected BillingClient build() {
            return new StubBillingClient(listener);
        }
    }

    StubBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Answers at once on the caller's thread, where the real client reports setup
        // asynchronously; available picks OK or BILLING_UNAVAILABLE.
        listener.onBillingSetupFinished(result(available ? OK : BILLING_UNAVAILABLE));
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>(products);
        // Ignores the SKU type in the params and always answers OK with the matching products.
        found.removeIf(skuDetails -> !params.getSkusList().contains(skuDetails.getSku()));
        listener.onSkuDetailsResponse(result(OK), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Calls onPurchasesUpdated before returning, where the real flow shows the store's UI and
        // answers later; purchases carry an empty signature.
        if (!paid) {
            purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED), null);
            return result(OK);
        }
        try {
            Purchase purchase = new Purchase(new JSONObject(Map.of("productId", params.zzj().get(0).getSku(),
                    "purchaseToken", UUID.randomUUID().toString(), "packageName", activity.getPackageName())).toString(), "");
            owned.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result(OK), List.of(purchase));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // Returns every owned purchase, whatever type is asked for, unlike the real client, which
        // filters by type.
        listener.onQueryPurchasesResponse(result(OK), new ArrayList<>(owned));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        listener.onConsumeResponse(result(removed ? OK : ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    // Not called by BillingManager.
    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }
    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }
    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
