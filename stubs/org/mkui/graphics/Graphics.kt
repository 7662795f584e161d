// Stand-in for the maker's org.mkui.graphics library: IGraphics on a Swing Graphics2D, the
// drawing type that canvas layers paint, and insets.
package org.mkui.graphics

import com.daltevex.common.geom.Dimension
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingConstants
import org.mkui.geom.GeneralPath
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle
import org.mkui.geom.Rectangle2D
import org.mkui.geom.Shape
import org.mkui.labeling.EnhancedLabel

/**
 * The result of [IGraphics.sizeLabel].
 */
class LabelSize(val preferredSize: Dimension) {
    val preferredHeight: Double
        get() = preferredSize.height
}

class Insets(val top: Int, val left: Int, val bottom: Int, val right: Int)

/**
 * Something a canvas layer draws. Calling [notifyIDrawingChanged] makes the canvas repaint.
 */
abstract class AbstractIDrawing {
    private val listeners = CopyOnWriteArrayList<IDrawingListener>()

    /**
     * An inactive drawing is skipped by the canvas.
     */
    open val isActive: Boolean
        get() = true

    /**
     * [width] and [height] are the canvas size; [clipBounds] is the area being repainted.
     */
    abstract fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle)

    fun addIDrawingListener(listener: IDrawingListener) {
        listeners.add(listener)
    }

    fun removeIDrawingListener(listener: IDrawingListener) {
        listeners.remove(listener)
    }

    fun notifyIDrawingChanged() {
        for (listener in listeners) {
            listener.iDrawingChanged()
        }
    }
}

fun interface IDrawingListener {
    fun iDrawingChanged()
}

class SwingIGraphics(val context: Graphics2D) : IGraphics {
    override fun getColor(): Color = context.color

    override fun setColor(color: Color) {
        context.color = color
    }

    override fun fillCircle(r: Rectangle2D) {
        context.fill(Ellipse2D.Double(r.x, r.y, r.width, r.height))
    }

    override fun fillShape(shape: Shape) {
        context.fill(GeneralPath.toAwt(shape))
    }

    override fun drawShape(shape: Shape) {
        context.draw(GeneralPath.toAwt(shape))
    }

    override fun setLineWidth(width: Double) {
        val s = stroke()
        context.stroke = BasicStroke(width.toFloat(), s.endCap, s.lineJoin, s.miterLimit, s.dashArray, s.dashPhase)
    }

    override fun setLineDash(dash: FloatArray) {
        val s = stroke()
        context.stroke = BasicStroke(s.lineWidth, s.endCap, s.lineJoin, s.miterLimit, dash, 0f)
    }

    override fun translate(x: Int, y: Int) {
        context.translate(x, y)
    }

    override fun drawRectange(x: Int, y: Int, width: Int, height: Int) {
        context.drawRect(x, y, width, height)
    }

    override fun fillRoundRect(x: Double, y: Double, width: Double, height: Double, arcWidth: Double, arcHeight: Double) {
        context.fill(RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight))
    }

    override fun strokeRoundRect(x: Double, y: Double, width: Double, height: Double, arcWidth: Double, arcHeight: Double) {
        context.draw(RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight))
    }

    /**
     * One line of text: its width and the font's line height. The text is not wrapped.
     */
    override fun sizeLabel(label: EnhancedLabel, width: Int, height: Int): LabelSize {
        val metrics = context.getFontMetrics(label.font ?: context.font)
        return LabelSize(Dimension(metrics.stringWidth(label.text), metrics.height))
    }

    override fun paintLabel(label: EnhancedLabel, x: Int, y: Int, width: Int, height: Int) {
        val font = label.font ?: context.font
        val metrics = context.getFontMetrics(font)
        val textWidth = metrics.stringWidth(label.text)
        val tx = when (label.horizontalAlignment) {
            SwingConstants.CENTER -> x + (width - textWidth) / 2
            SwingConstants.RIGHT -> x + width - textWidth
            else -> x
        }
        val oldFont = context.font
        context.font = font
        if (context.color == null) {
            context.color = Color.BLACK
        }
        context.drawString(label.text, tx, y + metrics.ascent)
        context.font = oldFont
    }

    private fun stroke(): BasicStroke = context.stroke as? BasicStroke ?: BasicStroke()
}
