/*
 * Pairs a placement name with its display kind, fullscreen or native, which the kit matches
 * against elements.
 */
package com.garsavex.gpcpkit;

public class GPCPPlacement {
    public String name;
    public GPCPPlacementType type;

    public GPCPPlacement(String name, GPCPPlacementType type) {
        this.name = name;
        this.type = type;
    }

    public enum GPCPPlacementType {
        FULLSCREEN,
        NATIVE;
    }
}
