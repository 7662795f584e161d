// Stand-in for the maker's org.mkui.geom library: an integer point.
package org.mkui.geom;

public class Point extends Point2D.Double {
    public Point(int x, int y) {
        super(x, y);
    }

    public int getIx() {
        return (int) x;
    }

    public int getIy() {
        return (int) y;
    }
}
