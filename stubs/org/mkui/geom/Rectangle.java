// Stand-in for the maker's org.mkui.geom library: an integer rectangle.
package org.mkui.geom;

public class Rectangle extends Rectangle2D.Double {
    public Rectangle(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public int getIx() {
        return (int) x;
    }

    public int getIy() {
        return (int) y;
    }

    public int getIwidth() {
        return (int) width;
    }

    public int getIheight() {
        return (int) height;
    }

    /** The same area with a positive width and height. */
    public Rectangle normalize() {
        return new Rectangle(Math.min(getIx(), getIx() + getIwidth()), Math.min(getIy(), getIy() + getIheight()), Math.abs(getIwidth()), Math.abs(getIheight()));
    }
}
