/*
 * Callbacks per placement: before showing, when an element shows or is clicked, and on close.
 */
package com.garsavex.gpcpkit;

public interface GPCPKitDelegate {
    void GPCPKitDidClickOn(GPCPPlacement placement, PlacementElement el);

    void GPCPKitDidClose(GPCPPlacement placement);

    void GPCPKitDidShow(GPCPPlacement placement, PlacementElement el);

    void GPCPKitWillShow(GPCPPlacement placement);
}
