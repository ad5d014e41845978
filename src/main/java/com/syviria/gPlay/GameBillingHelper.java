/*
 * Bridges the Google Play Billing library to the game's JavaScript layer. JSON strings from the
 * script side are parsed into SKU lists or purchase tokens and handed to a BillingManager. Results
 * that come back through the BillingUpdatesListener callbacks are turned into JSON or error
 * strings and sent back with CallJsUtils.onNativeCallScript. A purchase runs from purchaseSku to
 * onPurchasesSuccess and then to a consume call, and the order id given to purchaseSku waits in a
 * field until that success callback reads it. Unfinished purchases reported to
 * onCacheVerifyPurchaseToken go to the script with empty order ids, and verifyCachePurchaseToken
 * takes them back with the order ids filled in before consuming them.
 */
package com.syviria.gPlay;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.syviria.beans.IAPTokenInfo;
import com.syviria.beans.IAPTokenListInfo;
import com.syviria.beans.IAProductInfo;
import com.syviria.beans.IAProductListInfo;
import com.syviria.beans.NativeMethodErrorCode;
import com.syviria.myTools.CallJsUtils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper passes itself as the listener of the BillingManager it creates, so the callbacks
 * below answer requests made through this instance.
 */
public class GameBillingHelper implements BillingUpdatesListener {
    final String TAG = "GameBillingHelper+js";

    private final AppActivity activity;
    private BillingManager billingManager = null;

    /**
     * Holds the order id from the most recent purchaseSku call. A second call before the first
     * purchase succeeds overwrites it, and onPurchasesSuccess attaches this one id to every
     * purchase in the list it receives.
     */
    private String serviceOrderId = null;
    public GameBillingHelper(AppActivity mActivity) {
        Log.i(TAG,"GameBillingHelper: 初始化");
        this.activity = mActivity;
        // At construction the field is still null, so the check always passes and one manager is
        // created per helper.
        if (null == billingManager){
            billingManager = new BillingManager(activity, this);
        }
    }

    /**
     * Only forwards to the manager when one exists, and the field is not cleared afterwards.
     */
    public void destroy() {
        if(null != billingManager){
            billingManager.destroy();
        }
    }

    public void resume() {
    }

    /**
     * Returns nothing; whatever the manager finds has to arrive through a listener callback.
     */
    public void checkCachePurchaseToken() {
        billingManager.queryCachePurchases();
    }


    public void querySkuDetails(String skuJson) {
        // When the billing client reports BILLING_UNAVAILABLE, no query is made and the script
        // gets that code as a string on the same channel used for query failures.
        if (BillingClient.BillingResponseCode.BILLING_UNAVAILABLE == billingManager.getBillingClientResponseCode()){
           String retStr = NativeMethodErrorCode.int2String(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
           CallJsUtils.onNativeCallScript(activity,2,3,retStr);
           return;
        }
        Log.i(TAG,"querySkuDetailsJSON字符串"+skuJson);
        try {
            JSONObject jsonObject = new JSONObject(skuJson);
            // Expects input such as {"skuList":["a","b"]}. A missing skuList key, or input that is
            // not a JSON object, throws JSONException, which is handled below.
            JSONArray skuIds = jsonObject.getJSONArray("skuList");
            List<String> skuList = new ArrayList<>();
            for (int i = 0; i < skuIds.length(); i++) {
                String id = skuIds.getString(i);
                skuList.add(id);
                Log.i(TAG,"querySkuDetails: 请求商品"+id);
            }
            //请求谷歌服务器通过skuList查所有商品的详细信息
            billingManager.querySkuDetailsAsync(skuList);
        } catch (JSONException e) {
            Log.e(TAG,"querySkuDetails: json解析出错了",e);
            // Malformed input is reported as DEVELOPER_ERROR on the same channel as the other
            // query failures.
            String retStr = NativeMethodErrorCode.int2String(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
            CallJsUtils.onNativeCallScript(activity,2,3,retStr);
        }
    }

    public void purchaseSku(String skuId, String serviceOrderId) {
        Log.i(TAG,"请求购买商品skuId: "+skuId+"serviceOrderId:"+serviceOrderId);
        // Stored before the purchase starts so that onPurchasesSuccess, which runs later, can pair
        // the purchase token with this order id.
        this.serviceOrderId = serviceOrderId;
        //进行购买操作
        billingManager.handlePurchase(skuId);
    }

    @Override
    public void onConsumeFinished(String sku, String token, int result, boolean isCache, String serviceOId) {
        // Cache and normal consumes report on different channel numbers. On success the script
        // gets the IAPTokenInfo JSON, and on failure it gets only the numeric result as text, so a
        // result of 6 is sent as "6".
        if(isCache){
            if (result == BillingClient.BillingResponseCode.OK) {
                String packageName = activity.getPackageName();
                IAPTokenInfo iapTokenInfo = new IAPTokenInfo(packageName,sku, token, serviceOId);
                String jsonStr = iapTokenInfo.object2Jsonstr();
                Log.i(TAG,"消耗型商品购买确认事件 缓存订单:确认消耗成功 丢给js:"+jsonStr);
                CallJsUtils.onNativeCallScript(activity,5,0,jsonStr);
            } else {
                String resultStr = Integer.toString(result);
                Log.i(TAG,"消耗型商品购买确认事件 缓存订单:确认消耗出错 丢给js:"+resultStr);
                CallJsUtils.onNativeCallScript(activity,5,6,resultStr);
            }
        }else {
            if (result == BillingClient.BillingResponseCode.OK) {
                String packageName = activity.getPackageName();
                IAPTokenInfo iapTokenInfo = new IAPTokenInfo(packageName,sku, token, serviceOId);
                String jsonStr = iapTokenInfo.object2Jsonstr();
                Log.i(TAG,"消耗型商品购买确认事件 普通订单:确认消耗成功 丢给js:"+jsonStr);
                CallJsUtils.onNativeCallScript(activity,3,0,jsonStr);
            } else {
                String resultStr = Integer.toString(result);
                Log.i(TAG,"消耗型商品购买确认事件 普通订单:确认消耗出错 丢给js:"+resultStr);
                CallJsUtils.onNativeCallScript(activity,3,5,resultStr);
            }
        }

        //查询商品详细
        List<SkuDetails> queryList = billingManager.getQuerySkuDetails();
        if(queryList.size() > 0){
            SkuDetails skuDetails= null;
            for(SkuDetails sD :queryList){
                if(sD.getSku().equals(sku)){
                    skuDetails = sD;
                    Log.i(TAG,"查询到商品详细信息:"+skuDetails);
                    break;
                }
            }

            billingManager.getBase64EncodedPublicKey();

            List<Purchase> pList = null;
            if(isCache){
                pList = billingManager.getCachePurchases();
                Log.i(TAG,"缓存商品列表: "+pList);
            }else {
                pList = billingManager.getNormalPurchases();
                Log.i(TAG,"普通商品列表: "+pList);
            }

            if(pList.size() > 0) {
                for(Purchase purchase :pList){
                    String skuS = purchase.getSkus().get(0);
                    if(skuS.equals(sku)){
                        Log.i(TAG,"查询到购买信息:"+skuDetails);
                        break;
                    }
                }
            }

        }else{
            Log.e(TAG,"没有查询到商品列表");
        }
    }

    @Override
    public void onPurchasesSuccess(List<Purchase> purchases) {
        // An empty list returns without telling the script anything.
        if(purchases.size()<=0) return;
        //处理成功的购买订单
        for (Purchase purchase : purchases) {
            // Only the first SKU of each purchase is read, so any extra SKUs in a multi-item
            // purchase are ignored.
            String productIdSuccess = purchase.getSkus().get(0);
            String tokenStr = purchase.getPurchaseToken();

            // serviceOrderId does not change inside the loop, so a null id is found on the first
            // purchase. The script is told once, the method returns, and no purchase in the list
            // is consumed.
            if(serviceOrderId == null){
                Log.e(TAG,"购买商品成功事件: 没有订单号 skuID:"+productIdSuccess);
                CallJsUtils.onNativeCallScript(activity,3,5,"service orderID lose");
                return;
            }
            //进行消耗品拉取和处理
            billingManager.purConsumeAsync(productIdSuccess,tokenStr,serviceOrderId,false);
        }
    }

    /**
     * Sends USER_CANCELED as a string on the same purchase channel as onPurchasesError, but with a
     * different status code.
     */
    @Override
    public void onPurchasesCancel() {
        Log.i(TAG,"商品交易用户取消了");
        String retStr = NativeMethodErrorCode.int2String(BillingClient.BillingResponseCode.USER_CANCELED);
        CallJsUtils.onNativeCallScript(activity,3,4,retStr);
    }

    /**
     * The raw billing code is turned into text by NativeMethodErrorCode.int2String before it is
     * sent.
     */
    @Override
    public void onPurchasesError(int errorCode) {
        Log.e(TAG,"商品交易出错了");
        String retStr = NativeMethodErrorCode.int2String(errorCode);
        CallJsUtils.onNativeCallScript(activity,3,5,retStr);
    }

    @Override
    public void onQuerySkuDetailsFinished(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A null list or null result is sent as the fixed string "500" instead of a billing code.
        if (skuDetailsList == null || null == billingResult) {
            Log.e(TAG,"查询商品失败 返回数据为null ");
            CallJsUtils.onNativeCallScript(activity,2,3,"500");
        } else {
            // Each SkuDetails becomes an IAProductInfo holding id, description, title, original
            // price and price. The whole list is serialized once and sent in a single call.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                IAProductListInfo iaProductListInfo = new IAProductListInfo();
                for (SkuDetails skuDetails : skuDetailsList) {
                    //商品信息
                    String productId = skuDetails.getSku();
                    String description = skuDetails.getDescription();
                    String name = skuDetails.getTitle();
                    String oPrice = skuDetails.getOriginalPrice();
                    String price = skuDetails.getPrice();

                    IAProductInfo iaProductInfo = new IAProductInfo(productId,description,name,oPrice,price);
                    iaProductListInfo.add(iaProductInfo);
                }
                String infoList = iaProductListInfo.object2Jsonstr();
                Log.i(TAG," 通知js 查询商品信息成功:"+infoList);
                CallJsUtils.onNativeCallScript(activity,2,0,infoList);
            }else {
                Log.e(TAG,"查询商品失败: "+billingResult.getResponseCode());
                String retStr = NativeMethodErrorCode.int2String(billingResult.getResponseCode());
                CallJsUtils.onNativeCallScript(activity,2,3,retStr);
            }
        }
    }

    @Override
    public void onCacheVerifyPurchaseToken(List<Purchase> purchaseList) {
        // A null or empty list still sends a message, so the script gets a reply either way.
        if(purchaseList != null && purchaseList.size() > 0){
            IAPTokenListInfo iapTokenListInfo = new IAPTokenListInfo();
            for(Purchase p:purchaseList){
                String productId = p.getSkus().get(0);
                String token = p.getPurchaseToken();
                String packName = p.getPackageName();
                Log.i(TAG,"处理缓存的未确认的订单,productId:"+productId+",token:"+token);
                // The order id is left empty here; the script is meant to fill it in and pass the
                // list back to verifyCachePurchaseToken.
                IAPTokenInfo iapTokenInfo = new IAPTokenInfo(packName,productId,token,"");
                iapTokenListInfo.add(iapTokenInfo);
            }
            String listInfo = iapTokenListInfo.object2Jsonstr();
            Log.i(TAG,"发送未处理的订单给js端,请求服务器补全订单号 "+listInfo);
            CallJsUtils.onNativeCallScript(activity,4,0,listInfo);
        }else{
            CallJsUtils.onNativeCallScript(activity,4,6,"product list is empty");
        }
    }

    /**
     * Expects {"tokenInfoList":[...]}, where each entry has productId, packageName, purchaseToken
     * and serviceOrderId. A missing key throws and is handled in the catch below.
     */
    public void verifyCachePurchaseToken(String tokenList) {
        Log.i(TAG,"从js拿到的缓存订单jsonStr:"+tokenList);
        try {
            JSONObject jsonObject = new JSONObject(tokenList);
            JSONArray jsonArray = jsonObject.getJSONArray("tokenInfoList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectI = jsonArray.getJSONObject(i);
                String productId = jsonObjectI.getString("productId");
                String appId = jsonObjectI.getString("packageName");
                String token = jsonObjectI.getString("purchaseToken");
                String orderId = jsonObjectI.getString("serviceOrderId");
                // An entry whose package name differs from this app's is only logged and skipped,
                // so its token is not consumed.
                if(!appId.equals(activity.getPackageName())){
                    Log.e(TAG,"从js拿到的缓存订单包名错误:"+appId);
                }else {
                    Log.i(TAG,"从js拿到的缓存订单:"+productId);
                    // Passing true separates these consumes from purchase-flow consumes, which
                    // pass false.
                    billingManager.purConsumeAsync(productId,token,orderId,true);
                }
            }
        } catch (JSONException e) {
            // A parse error ends the loop partway. Entries before the bad one have already been
            // sent for consumption, and the script gets no message about the failure.
            Log.e(TAG,"querySkuDetails: json解析出错了",e);
        }
    }

}
