/*
 * Keeps the latest activity and its billing helper in statics and exposes static entry points for
 * the game's scripts, each posting its work to the UI thread. They need onCreate to have run,
 * since app is null before it.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.syviria.gPlay.GameBillingHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity; the game's scripts call its static methods, run on the UI thread. */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity app;
    private static GameBillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newly created activity overwrites both statics, so later calls reach the newest
        // helper.
        app = this;
        billingHelper = new GameBillingHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the helper's resume runs on first start as well as on
        // each return.
        billingHelper.resume();
    }

    @Override
    protected void onDestroy() {
        billingHelper.destroy();
        super.onDestroy();
    }

    public static void querySkuDetails(String skuJson) {
        app.runOnUiThread(() -> billingHelper.querySkuDetails(skuJson));
    }

    public static void purchaseSku(String skuId, String serviceOrderId) {
        app.runOnUiThread(() -> billingHelper.purchaseSku(skuId, serviceOrderId));
    }

    public static void checkCachePurchaseToken() {
        app.runOnUiThread(() -> billingHelper.checkCachePurchaseToken());
    }

    public static void verifyCachePurchaseToken(String tokenList) {
        app.runOnUiThread(() -> billingHelper.verifyCachePurchaseToken(tokenList));
    }
}
