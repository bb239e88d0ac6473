package com.garsavex.solitaire.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.garsavex.solitaire.R;
import com.garsavex.solitaire.SolitaireApplication;
import com.garsavex.solitaire.utils.CustomRequest;
import com.garsavex.solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
This class is in charge of everything related to purchases of ads free app. This class ensures that purchase exists and saves the result in shared preferences
and also sends the purchase to a verification server.
It also computes the payload that is compared with the one of the purchase.
 */
public class InappBillingManager {

    private BillingClient billingClient;
    private Context context;
    private String payloadNonce;
    private String payloadKey;
    private HashMap <String, SkuDetails> inapp_details; //links the sku and the details for each inapp
    private String inapp_name = "premium";
    private static final String premiumFileName = "APP_PREFERENCES";
    private static final String premiumKey = "PREMIUM_KEY";
    private final int inappRequestCode = 9331;
    private Runnable runnable;

    public InappBillingManager(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        InitBillingClient(listener);
        payloadKey = Tools.Reverse("dw2IAYld") + Tools.GetMiddle() + Tools.Decrement("WkBeIZ6");
        inapp_details = new HashMap <String, SkuDetails>();
    }

    /*
    The BillingClient is the springboard used to construct our BillingFlowParams & launchBillingFlow,
     used to communicate with Google Play, and used to respond to state changes from Google Play.
    PurchasesUpdateListener is an interface that has 1 method callback used to communicate Purchase updates from the BillingClient

     */
    void InitBillingClient(PurchasesUpdatedListener listener) {

        billingClient = BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d("debug_restore","Billing setup successful");
                    RequestInappSkuList();

                } else {
                    Log.d("debug_restore","Billing setup failed");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /*
    Queries the Google Play Billing Library for SKU details that were previously registered in the Google Play Console.
    Pass in the SkuDetailsResponseListener and use the result when necessary to retrieve details, such as the details price and the description
     */
    void RequestInappSkuList () {

        List <String> skuList = new ArrayList<>();
        skuList.add (inapp_name);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                Log.d("debug_restore", "check Response");

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                    for (SkuDetails skuDetails : skuDetailsList) {

                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();
                        long priceMicro = skuDetails.getOriginalPriceAmountMicros();
                        String orignalPrice = skuDetails.getOriginalPrice();

                        Log.d ("debug_restore", "inapp found "+ sku + " and price is " + price);
                        Log.d ("debug_restore", "original price is "+ orignalPrice + " and with amount micro = " + priceMicro);

                        if (!inapp_details.containsKey(sku)) {
                            inapp_details.put (sku, skuDetails);
                        }

                        RestorePurchases(); // on peut avoir au moins une inapp
                    }
                }
            }
        });
    }

    /*
     Stores the callback and a new nonce, then calls launchBillingFlow,
       which launches the Google Play Billing purchase flow.
       This flow displays all the relevant information the user needs to make a purchase. Additionally,
       this call also handles all communication with Google Play
     */
    public void launchInapp (String skuDetailsString, Activity activity, Runnable run) {

        payloadNonce = Tools.getRandString(26);
        runnable = run;

        if (inapp_details != null && inapp_details.size() > 0) {
            if (inapp_details.containsKey (skuDetailsString)) {
                SkuDetails skuDetails = inapp_details.get(skuDetailsString);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

                Log.d("debug_restore", "launchInapp, response code = " + responseCode.getResponseCode());

            }
        }
    }

    /*
      This finish the purchase: the purchase is acknowledged, its payload is compared with the one generated from the Nonce and the key
      built in the constructor of this class, then the premium is unlocked and the purchase is sent for online check.

     */
    public void handlePurchase(Purchase purchase) {

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    Log.d("debug_restore", "purchase has been acknowledged");

                    Purchase update_purchase = null;

                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        Log.d("debug_restore", "in onAcknowledgePurchaseResponse -> purchase query ok");

                        List<Purchase> list = purchasesResult.getPurchasesList();

                        for (Purchase p : list) {
                            if (p.getSkus().contains(inapp_name)) {

                                Log.d("debug_restore", "in onAcknowledgePurchaseResponse -> update_purchase is set");
                                update_purchase = p;
                                break;
                            }
                        }
                    }

                    if (update_purchase != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(update_purchase.getOriginalJson());
                            Log.d ("debug_restore", jsonObject.toString());

                            String payload = update_purchase.getDeveloperPayload();
                            Log.d("debug_restore", "developer payload = " + payload);
                            boolean payloadMatch = checkPayload(payload);
                            Log.d("debug_restore", "checkPayLoad = " + checkPayload(payload));

                            if (!payloadMatch) {
                                Log.d("debug_restore", "payload doesn't match");
                                return;
                            }

                            String id = jsonObject.getString("productId");
                            String order_id = jsonObject.getString("orderId");

                            unlockPremium(id);

                            onlineCheck(update_purchase.getOriginalJson(),
                                    update_purchase.getSignature(), order_id);

                        } catch (JSONException e) {
                            Log.d("debug_restore","error with json " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    Log.d("debug_restore","purchase has not been acknowledged");
                }
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            //if item is purchased and not acknowledged
            if (!purchase.isAcknowledged()) {

                String payload = generatePayload();

                Log.d("debug_restore","payload generated is " + payload);

                Log.d("debug_restore","purchase not acknowledged yet");

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /*
      Restores an existing purchase of the premium inapp, from the current purchases or else from the purchase history,
      in order to unlock the premium features
     */
    public void RestorePurchases () {

        if (billingClient == null) {
            return;
        }
        Log.d("debug_restore","Restore Purchase -> billingClient not null");

        if (inapp_details == null || inapp_details.size() == 0) {
            return;
        }

        Log.d("debug_restore","Restore Purchase -> inapp details not null");

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            Log.d("debug_restore","Restore Purchase -> purchase query ok");

            List<Purchase> list = purchasesResult.getPurchasesList();
            for (Purchase purchase : list) {
                if (purchase.getSkus().contains(inapp_name)) {
                    Log.d("debug_restore","Restore Purchase -> "+inapp_name);
                    unlockPremium(inapp_name);
                    return; // inapp are unique, just return
                }
            }
        }

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

                    for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                        if (purchaseHistoryRecord.getSkus().contains(inapp_name)) {
                            Log.d("debug_restore","purchase history = "+ inapp_name);
                            unlockPremium (inapp_name);
                            return;
                        }
                    }
                }
            }
        });
    }

    //usage: verify that the developer payload of the purchase matches the hash of the nonce and the key.
    private boolean checkPayload (String payload) {
        if (payload == null) {
            Log.e ("debug_restore", "No payload to be checked");
            return false;
        }
        String pl = hash(payloadNonce, payloadKey);
        if (!payload.equals(pl)) {
            Log.e ("debug_restore", "Fake inapp detected " + payload + " (expected " + pl + " ; pl being " + payloadNonce + ")");
            return false;
        }
        else {
            return true;
        }
    }

    /*
     This method ensures that inapp track for AF has been done and also to make sure that purchase is valid by sending
     elements of the purchase to the backend.
 */
    public void onlineCheck (String receipt, String signature, final String orderID) {
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("receipt", receipt);
            params.put("signature", signature);
            CustomRequest request = new CustomRequest(Request.Method.POST, context.getResources().getString(R.string.coins_url), params,
                    new Response.Listener<JSONObject>() {
                        @Override public void onResponse(JSONObject jsonObject) {
                            Log.d("debug_restore","online Check, response = " + jsonObject.toString());

                            if (jsonObject.toString().contains("valid_receipt")) {

                                //---check which inapp and associate inapp details

                                try {
                                    String inapp_name = jsonObject.getString("product_id"); // inapp name should be premium, still check
                                    if (inapp_details.containsKey(inapp_name)) {

                                        SkuDetails skuDetails = inapp_details.get(inapp_name);
                                        Map <String, Object> eventValue = new HashMap<>();
                                        eventValue.put("af_revenue", skuDetails.getPrice());
                                        eventValue.put("af_currency", skuDetails.getPriceCurrencyCode());
                                        eventValue.put ("af_receipt_id", orderID);
                                        eventValue.put ("af_content_id", inapp_name);

                                        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
                                        Log.d("debug_restore","track Event");
                                    }
                                    else {
                                        Log.e("inappTrack", "Unknown inapp returned from server");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError volleyError) {
                            Log.e ("inappTrack", "Error : " + volleyError.toString());
                        }
                    }
            );

            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //---PAYLOAD

    /*
      Payload built from the current nonce and the key.
     */
    private String generatePayload() {
        return hash(payloadNonce, payloadKey);
    }

    /*
      Hash two strings together and return the resulting number as a string.
     */
    private String hash (String pl, String pk) {
        if (pl == null || pk == null) {
            Log.e ("important", "Can't hash " + pl + " and " + pk);
            return "";
        }

        // Pick prime numbers, 29 and 41.
        int a = pl.hashCode();
        int b = pk.hashCode();
        int h = 29 * a + 41 * b;
        return String.valueOf(h);
    }

    /*
      Saves the premium flag when the sku is a known inapp (or "adsfree"), refreshes the application flags
      and runs the pending callback.
     */
    private void unlockPremium (String sku) {

        Set <String> skuList = inapp_details.keySet();
        Log.d("debug_restore", "unlockPremium, skuList.size() = " + skuList.size());
        for (String inapp_name : skuList) {
            Log.d("debug_restore","unlockPremium, inapp_name = "+inapp_name + " and sku = " + sku);
            if (sku.equals(inapp_name) || sku.equals ("adsfree")) {
                SharedPreferences preferences = context.getSharedPreferences(premiumFileName,0);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean(premiumKey, true);
                editor.commit();

                SolitaireApplication application = (SolitaireApplication) context.getApplicationContext();
                application.refreshFlags();

                if (runnable != null) {
                    runnable.run();
                }
                else {
                    Log.d("debug_restore","runnable is null");
                }
                break;
            }
        }
    }

    public HashMap<String, SkuDetails> getInapp_details() {
        return inapp_details;
    }
}
