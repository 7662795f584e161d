// Stand-in for the maker's org.mkui.geom library: a rectangle in double precision. Like
// java.awt.geom, minY is y and maxY is y + height, so a negative height is kept as it is.
package org.mkui.geom;

public abstract class Rectangle2D implements Shape {
    public abstract double getX();

    public abstract double getY();

    public abstract double getWidth();

    public abstract double getHeight();

    public double getMinX() {
        return getX();
    }

    public double getMaxX() {
        return getX() + getWidth();
    }

    public double getMinY() {
        return getY();
    }

    public double getMaxY() {
        return getY() + getHeight();
    }

    public double getCenterX() {
        return getX() + getWidth() / 2;
    }

    public double getCenterY() {
        return getY() + getHeight() / 2;
    }

    /** The same area with a positive width and height. */
    public java.awt.geom.Rectangle2D toAwt() {
        java.awt.geom.Rectangle2D r = new java.awt.geom.Rectangle2D.Double();
        r.setFrameFromDiagonal(getMinX(), getMinY(), getMaxX(), getMaxY());
        return r;
    }

    @Override
    public Rectangle2D getBounds2D() {
        return this;
    }

    @Override
    public boolean contains(Point2D p) {
        return toAwt().contains(p.getX(), p.getY());
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return toAwt().intersects(r.toAwt());
    }

    @Override
    public PathIterator getPathIterator() {
        return new GeneralPath(toAwt()).getPathIterator();
    }

    @Override
    public PathIterator getFlattenPathIterator(double flatness) {
        return getPathIterator();
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return new GeneralPath(toAwt()).getPathIterator(at);
    }

    public static class Double extends Rectangle2D {
        public double x;
        public double y;
        public double width;
        public double height;

        public Double(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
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

        @Override
        public String toString() {
            return "Rectangle2D[" + x + ", " + y + ", " + width + ", " + height + "]";
        }
    }
}
