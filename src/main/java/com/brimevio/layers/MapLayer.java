/*
 * Holds map settings as fields only: static size values shared by all instances, plus per-instance
 * flags and x and y offsets starting at 200.
 */
package com.brimevio.layers;

public class MapLayer {
    char[][] grassCache;
    static int continentSize = 100;
    static int csize = 6;
    static int tsize = 50;
    static int msize = 500;
    boolean dontProcessTouchEnded = false;
    boolean changeVerticalArrow = false;
    boolean fixArrow = false;
    boolean closestBarbFound = false;
    boolean closestNonBarbFound = false;
    int x_offset = 200;
    int y_offset = 200;
}
