/*
 * Runs the activity under Robolectric against the stub billing client and reads back the script
 * calls that the bridge stub logs. Each test clears the stub, seeds two products and builds a
 * fresh activity, then checks the last call's flow, status and payload. The tests expect flow 2
 * after product queries, 3 after purchases, 4 after cached-token checks and 5 after verifying
 * cached tokens, with status 0 on success.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.SkuDetails;
import com.syviria.playstub.StubBillingClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String GEMS = "{\"skuList\":[\"gem_1\",\"gem_2\"]}";
    private static final String NONE_CACHED = script(4, 6, "product list is empty");
    private AppActivity app;

    @Before
    public void start() throws Exception {
        // The stub's lists and flags are static and outlive each test, so they are cleared before
        // seeding.
        StubBillingClient.reset();
        for (String id : List.of("gem_1", "gem_2")) {
            StubBillingClient.products.add(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\","
                    + "\"title\":\"Gems\",\"description\":\"More\",\"price\":\"$1\",\"original_price\":\"$2\"}"));
        }
        // setup runs onCreate and onResume, so the helper exists and the stub has already reported
        // its connection.
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static String script(int flow, int status, String payload) {
        return "onNativeCallScript(" + flow + "," + status + "," + JSONObject.quote(payload) + ")";
    }

    private static List<String> scripts() {
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream().map(log -> log.msg).toList();
    }

    private static String last() {
        return scripts().get(scripts().size() - 1);
    }

    /** The JSON payload of the last script, which must be on this flow and status. */
    private static JSONObject payload(int flow, int status) throws Exception {
        // Drops the 19 characters of "onNativeCallScript(" and the closing parenthesis, so
        // onNativeCallScript(2,0,"{...}") is read as the array [2,0,"{...}"].
        JSONArray args = new JSONArray("[" + last().substring(19, last().length() - 1) + "]");
        assertEquals(List.of(flow, status), List.of(args.get(0), args.get(1)));
        return new JSONObject(args.getString(2));
    }

    @Test
    public void queryProducts() throws Exception {
        // The test runs on the UI thread, so runOnUiThread runs at once, and the stub answers
        // synchronously, so the script is logged before the call returns.
        AppActivity.querySkuDetails(GEMS);
        JSONArray products = payload(2, 0).getJSONArray("productInfoList");
        assertEquals("{\"productId\":\"gem_1\",\"description\":\"More\",\"name\":\"Gems\",\"oPrice\":\"$2\","
                + "\"price\":\"$1\"}", products.getJSONObject(0).toString());
        assertEquals(2, products.length());
    }

    @Test
    public void buyProduct() throws Exception {
        // No query has run yet, so BillingManager finds no details and reports ITEM_UNAVAILABLE.
        AppActivity.purchaseSku("gem_2", "order-1");
        assertEquals(script(3, 5, "ITEM_UNAVAILABLE"), last());
        AppActivity.querySkuDetails(GEMS);
        AppActivity.purchaseSku("gem_2", "order-1");
        assertEquals(script(3, 4, "USER_CANCELED"), last());
        StubBillingClient.paid = true;
        AppActivity.purchaseSku("gem_2", "order-2");
        JSONObject token = payload(3, 0);
        assertEquals(List.of(app.getPackageName(), "gem_2", "order-2"), List.of(token.get("packageName"),
                token.get("productId"), token.get("serviceOrderId")));
        // Nothing is left owned, so the new purchase was consumed after its token was reported.
        AppActivity.checkCachePurchaseToken();
        assertEquals(NONE_CACHED, last());
    }

    /** Lists a purchase left unconsumed (no order id), then consumes it with the order id filled in. */
    @Test
    public void listAndConsumeCachedPurchases() throws Exception {
        AppActivity.checkCachePurchaseToken();
        assertEquals(NONE_CACHED, last());
        AppActivity.querySkuDetails(GEMS);
        StubBillingClient.paid = true;
        // The stub takes the payment, but the null order id is reported as a failure, so the
        // purchase stays owned and shows up as cached.
        AppActivity.purchaseSku("gem_1", null);
        assertEquals(script(3, 5, "service orderID lose"), last());
        AppActivity.checkCachePurchaseToken();
        JSONObject list = payload(4, 0), cached = list.getJSONArray("tokenInfoList").getJSONObject(0);
        assertEquals(List.of("gem_1", StubBillingClient.owned.get(0).getPurchaseToken(), ""), List.of(
                cached.get("productId"), cached.get("purchaseToken"), cached.get("serviceOrderId")));

        // With an order id filled in, verifying consumes the token and echoes the entry back as
        // the flow 5 payload.
        cached.put("serviceOrderId", "o-3");
        AppActivity.verifyCachePurchaseToken(list.toString());
        assertEquals(cached.toString(), payload(5, 0).toString());
        AppActivity.checkCachePurchaseToken();
        assertEquals(NONE_CACHED, last());
    }

    @Test
    public void queryFailures() {
        AppActivity.querySkuDetails("{\"skuList\":");
        assertEquals(script(2, 3, "DEVELOPER_ERROR"), last());
        StubBillingClient.available = false;
        // Rebuilding swaps in a helper whose connection failed; the same bad JSON then gives
        // BILLING_UNAVAILABLE, so the connection code takes precedence over parsing.
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.querySkuDetails("{\"skuList\":");
        assertEquals(script(2, 3, "BILLING_UNAVAILABLE"), last());
    }

    @Test
    public void consumingCachedTokensSkipsOtherPackagesAndReportsUnowned() {
        // Only this package's entry is consumed: the stub owns no token t, so it answers
        // ITEM_NOT_OWNED (code 8), and the other package's entry logs nothing.
        String entry = "{\"packageName\":\"%s\",\"productId\":\"gem_1\",\"purchaseToken\":\"t\",\"serviceOrderId\":\"o\"}";
        AppActivity.verifyCachePurchaseToken("{\"tokenInfoList\":[" + String.format(entry, app.getPackageName())
                + "," + String.format(entry, "other.game") + "]}");
        assertEquals(List.of(script(5, 6, "8")), scripts());
    }
}
