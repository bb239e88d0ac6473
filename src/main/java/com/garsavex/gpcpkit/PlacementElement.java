/*
 * One catalogue element bound to one placement; type holds the placement's name.
 */
package com.garsavex.gpcpkit;

public class PlacementElement {
    public int id;
    public String type;

    public PlacementElement(int id, String type) {
        this.id = id;
        this.type = type;
    }
}
