/*
 * Callbacks an element's view reports: a click with its activity, a close and a show.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;

public interface GPCPElementDelegate {
    void didClickElement(Activity activity, PlacementElement el);

    void didCloseElement(PlacementElement el);

    void didShowElement(PlacementElement el);
}
