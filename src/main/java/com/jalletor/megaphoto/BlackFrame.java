/*
 * Runs WhiteFrame's setup, then zeroes baseColor's first three components.
 */
package com.jalletor.megaphoto;

public class BlackFrame extends WhiteFrame {
    void setup() {
        super.setup();
        baseColor[0] = baseColor[1] = baseColor[2] = 0;
    }
}
