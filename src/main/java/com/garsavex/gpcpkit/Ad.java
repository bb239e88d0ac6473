/*
 * Holds one promoted app's data as read from the catalogue. RequestManager builds it, interstitial
 * and native elements share it, TrackingManager reads the store id, and PlacementElementAd loads
 * the icon from iconUrl.
 */
package com.garsavex.gpcpkit;

import java.net.URL;

/**
 * The promoted app: its store id, title, icon and rating.
 */
public class Ad {
    /**
     * Public as well as exposed by a getter; PlacementElementAd reads the field directly.
     */
    public URL iconUrl;
    private String storeId;
    private String title;
    private double rating;
    private int ratingCount;

    public Ad(String storeId, String title, URL iconUrl, double rating, int ratingCount) {
        this.storeId = storeId;
        this.title = title;
        this.iconUrl = iconUrl;
        this.rating = rating;
        this.ratingCount = ratingCount;
    }

    public URL getIconUrl() {
        return iconUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTitle() {
        return title;
    }

    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }
}
