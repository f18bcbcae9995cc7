/*
 * Supplies four tunnel effect variants, with square, triangular, pentagonal and hexagonal
 * cross-sections.
 */
package com.jalletor.megaphoto;

public class Tunnel2Effect extends StandardEffect {

    // tunnels with 4, 3, 5 and 6 sides
    public static StandardEffect[] multiEffectList() {return new StandardEffect[] {
            new TunnelEffect(4), new TunnelEffect(3), new TunnelEffect(5), new TunnelEffect(6)
    };}

}
