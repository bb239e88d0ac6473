// Stand-in for Play Billing's purchase history record: abstract, since the stand-in store has no history.
package com.android.billingclient.api;

import java.util.ArrayList;

public abstract class PurchaseHistoryRecord {

    public abstract ArrayList<String> getSkus();
}
