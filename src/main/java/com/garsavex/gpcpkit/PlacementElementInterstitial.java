/*
 * A fullscreen catalogue element: its promoted app, one media file per orientation with a single
 * media type for both, and the layout to show it in. RequestManager builds one per placement name,
 * and all the copies of one catalogue item share the same Ad and Media objects.
 */
package com.garsavex.gpcpkit;

import android.content.res.Configuration;

import java.net.URL;

public class PlacementElementInterstitial extends PlacementElement {

    public enum MediaType {
        image,
        video
    }

    public enum FullScreenLayout {
        FULLSCREEN,
        APP_PAGE,
        EMBED
    }

    /**
     * The files of an interstitial, one per orientation (1 portrait, 2 landscape as in
     * Configuration.orientation).
     */
    public static class Media {
        public URL portrait;
        public URL landscape;
        private MediaType mediaType;

        public Media(URL portrait, URL landscape, MediaType mediaType) {
            this.portrait = portrait;
            this.landscape = landscape;
            this.mediaType = mediaType;
        }

        public URL getFileUrl(int orientation) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return portrait;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return landscape;
            }
            // Any other orientation, such as ORIENTATION_UNDEFINED (0), has no file.
            return null;
        }

        public MediaType mediaTypeFor(int orientation) {
            // The type is reported only for orientations that have a file, so a null URL also
            // gives a null type; for example, orientation 0 gives null.
            return getFileUrl(orientation) != null ? mediaType : null;
        }
    }

    public Ad ad;
    private Media media;
    private FullScreenLayout layout;

    public PlacementElementInterstitial(int id, String type, Ad ad, Media media, FullScreenLayout layout) {
        super(id, type);
        this.ad = ad;
        this.media = media;
        this.layout = layout;
    }

    public Media getMedia() {
        return media;
    }

    public FullScreenLayout getLayout() {
        return layout;
    }
}
