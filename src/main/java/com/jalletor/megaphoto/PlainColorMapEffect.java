/*
 * Keeps the most recently constructed instance in a static field so it can be fetched through
 * getPlainColorMapEffect, which returns null before any construction.
 */
package com.jalletor.megaphoto;

public class PlainColorMapEffect extends ColorMapEffect {

    private static PlainColorMapEffect thePlainColorMapEffect;
    
    public PlainColorMapEffect() {
        // Each new instance replaces the previous one.
        thePlainColorMapEffect = this;
    }
    
    public static PlainColorMapEffect getPlainColorMapEffect() {
        return thePlainColorMapEffect;
    }
    
    public static boolean notMultiEffect() {
        /* this effect cannot be used in a multi-effect */
        return true;
    }
}
