/*
 * A mutable int width and height. For example, new NGLSize(640, 480) prints as 640x480.
 */
package jp.pellavo.util;

public class NGLSize {
    public int width;
    public int height;

    public NGLSize() {
    }

    public NGLSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
