// Stand-in for the maker's org.mkui.geom library: an integer point.
package org.mkui.geom;

public class Point extends Point2D {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getIx() {
        return x;
    }

    public int getIy() {
        return y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
