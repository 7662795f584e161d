// Stand-in for the maker's org.mkui.geom library: a point in double precision.
package org.mkui.geom;

public abstract class Point2D {
    public abstract double getX();

    public abstract double getY();

    public static double distance(double x1, double y1, double x2, double y2) {
        return java.awt.geom.Point2D.distance(x1, y1, x2, y2);
    }

    public static class Double extends Point2D {
        public double x;
        public double y;

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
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
        public String toString() {
            return "Point2D[" + x + ", " + y + "]";
        }
    }
}
