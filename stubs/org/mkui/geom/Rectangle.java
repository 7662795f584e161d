// Stand-in for the maker's org.mkui.geom library: an integer rectangle.
package org.mkui.geom;

public class Rectangle extends Rectangle2D {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getIx() {
        return x;
    }

    public int getIy() {
        return y;
    }

    public int getIwidth() {
        return width;
    }

    public int getIheight() {
        return height;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    /** The same area with a positive width and height. */
    public Rectangle normalize() {
        return new Rectangle(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width), Math.abs(height));
    }
}
