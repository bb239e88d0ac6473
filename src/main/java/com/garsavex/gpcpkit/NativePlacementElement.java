/*
 * The native kind of placement element; adds no state to id and type.
 */
package com.garsavex.gpcpkit;

public class NativePlacementElement extends PlacementElement {

    public NativePlacementElement(int id, String type) {
        super(id, type);
    }
}
