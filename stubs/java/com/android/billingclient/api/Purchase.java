// Stand-in for Play Billing's purchase: abstract, since the stand-in store never makes one (queries return none).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public abstract class Purchase {

    /**
     * Only PURCHASED exists here; Play Billing also has PENDING and UNSPECIFIED_STATE.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public abstract ArrayList<String> getSkus();

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();

    public abstract String getOriginalJson();

    public abstract String getSignature();

    public abstract String getDeveloperPayload();

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
