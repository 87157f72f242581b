/*
 * A mutable pair of int coordinates that prints as "(x,y)", for example (3,4).
 */
package jp.pellavo.util;

public class NGLPoint {
    public int x;
    public int y;

    public NGLPoint() {
    }

    public NGLPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
