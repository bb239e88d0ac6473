/*
 * A native element carrying its promoted app. toNativeAd turns it into the kit's native ad only
 * once FileManager can load the icon bitmap, keeping the element id and the app's title.
 */
package com.garsavex.gpcpkit;

import android.graphics.Bitmap;

public class PlacementElementAd extends NativePlacementElement {
    public Ad ad;

    public PlacementElementAd(int id, String type, Ad ad) {
        super(id, type);
        this.ad = ad;
    }

    /**
     * Returns null while the icon is not cached.
     */
    public GPCPKit.GPCPNativeAd toNativeAd() {
        Bitmap icon = FileManager.loadBitmapFromUrl(ad.iconUrl, FileManager.FileType.ICON);
        if (icon == null) {
            return null;
        }
        return new GPCPKit.GPCPNativeAd(id, ad.getTitle(), icon);
    }
}
