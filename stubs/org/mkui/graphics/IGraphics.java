// Stand-in for the maker's org.mkui.graphics library: the drawing surface handed to drawings.
// Java, so that callers can both write `g.color = c` and call `g.setColor(c)`.
package org.mkui.graphics;

import java.awt.Color;
import org.mkui.geom.Rectangle2D;
import org.mkui.geom.Shape;
import org.mkui.labeling.EnhancedLabel;

public interface IGraphics {
    Color getColor();

    void setColor(Color color);

    /**
     * Fills the ellipse inscribed in the rectangle.
     */
    void fillCircle(Rectangle2D r);

    void fillShape(Shape shape);

    void drawShape(Shape shape);

    void setLineWidth(double width);

    void setLineDash(float[] dash);

    void translate(int x, int y);

    void drawRectange(int x, int y, int width, int height);

    void fillRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight);

    void strokeRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight);

    /**
     * Measures the label's text in its font, within the given width and height.
     */
    LabelSize sizeLabel(EnhancedLabel label, int width, int height);

    /**
     * Draws the label's text in its font and horizontal alignment at the top of the box.
     */
    void paintLabel(EnhancedLabel label, int x, int y, int width, int height);
}
