/*
 * Plain holder pairing an effect with a favorite, with no behaviour.
 */
package com.jalletor.megaphoto;

public class FastSwitchItem {
    StandardEffect effect;
    Favorite favorite;
}
