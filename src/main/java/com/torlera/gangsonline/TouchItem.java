/*
 * Pairs one touch event's type code with its coordinate array.
 */
package com.torlera.gangsonline;

class TouchItem {
    int type;
    int[] points;

    TouchItem(int type, int[] points) {
        this.type = type;
        this.points = points;
    }
}
