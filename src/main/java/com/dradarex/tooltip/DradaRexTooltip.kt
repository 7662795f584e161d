/*
 * Builds and paints a rounded, semi-transparent tooltip for one row of a DradaRexModel's data
 * frame. The row's "Status" value picks which columns appear, each one a TooltipLine.
 * computePreferredSize measures those lines at a fixed width to get a height, and paint fills the
 * background and then stacks the lines top to bottom inside the insets. Both methods build fresh
 * value labels from the same lines on each call.
 */
package com.dradarex.tooltip

import com.dradarex.DradaRexModel
import com.daltevex.common.geom.Dimension
import java.awt.Color
import org.mkui.color.colorOf
import org.mkui.geom.Point
import org.mkui.geom.Rectangle
import org.mkui.graphics.IGraphics
import org.mkui.graphics.Insets
import org.mkui.tooltip.Tooltip

class DradaRexTooltip<Row, Column>(
    val model: DradaRexModel<Row, Column>,
    val row: Row,
    override val desiredLocation: Point?
) : Tooltip<Row> {

    val size = Dimension(0, 0)

    val insets = Insets(2, 2, 2, 2)

    /**
     * Less the left and right insets (2 + 2), this leaves 226 px of text width when measuring.
     */
    val preferredWidth = 230
    val minimumHeight = 40

    /**
     * Light grey with alpha 200 of 255, so content under the tooltip shows through a little.
     */
    val backgroundColor: Color = colorOf(232u, 232u, 232u, 200u)
    val borderColor: Color = colorOf(0u, 0u, 0u, 240u)
    val borderThickness = 0.5

    // Territories that are not independent also show their owner
    val lines: List<TooltipLine<Row, Column>> =
        if ("independent" == model.dataFrame!!.getValueAt(row, "Status" as Column))
            listOf(
                TooltipLine(model, "country_name" as Column, false),
                TooltipLine(model, "Status" as Column, true),
                TooltipLine(model, "Capital" as Column, true)
            )
        else
            listOf(
                TooltipLine(model, "country_name" as Column, false),
                TooltipLine(model, "Status" as Column, true),
                TooltipLine(model, "Owned by" as Column, true),
                TooltipLine(model, "Capital" as Column, true)
            )

    /**
     * Each line's height comes from sizeLabel at width 226, capped at 1000. The heights are
     * summed, and the insets are added at the end. Example: three lines of 16 px give 48 + 4 = 52
     * tall and 226 + 4 = 230 wide.
     */
    override fun computePreferredSize(graphics: IGraphics): Dimension {
        val width = preferredWidth - insets.left - insets.right
        var linesSize: Dimension? = null
        for (line in lines) {
            val value = line.getValue(row)
            val height = graphics.sizeLabel(value, width, 1000).preferredHeight.toFloat()
            val size = Dimension(width, height.toInt())
            if (linesSize == null) {
                linesSize = size
            } else {
                // The width is taken from the newest line, but every line has the same width.
                linesSize = Dimension(size.iwidth, linesSize.iheight + size.iheight)
            }
        }

        if (linesSize != null) {
            return Dimension(
                linesSize.iwidth + insets.left + insets.right,
                linesSize.iheight + insets.top + insets.bottom)

        } else {
            return Dimension(0, 0)
        }
    }

    /**
     * Each row draws its caption at the caption's preferred width, and the value fills the rest of
     * the row. The row advances by the value's preferred height only.
     */
    override fun paint(graphics: IGraphics, size: Dimension): Dimension {
        paintBackground(graphics, size)

        val x = insets.left
        val y = insets.top

        graphics.translate(x, y)

        val drawableSize = Dimension(
            size.iwidth - insets.left - insets.right,
            size.iheight - insets.top - insets.bottom)

        var ty = 0.0f

        for (line in lines) {
            var tx = 0.0f
            // For example, a 60 px caption leaves 226 - 60 = 166 px for the value.
            var valueWidth = drawableSize.width

            val value = line.getValue(row)
            val valueSize = graphics.sizeLabel(value, drawableSize.iwidth, drawableSize.iheight).preferredSize

            val label = line.label
            if (label != null) {
                val labelSize = graphics.sizeLabel(label, drawableSize.iwidth, drawableSize.iheight).preferredSize
                val rect = Rectangle(0, ty.toInt(), labelSize.iwidth, labelSize.iheight)

                graphics.paintLabel(label, rect.ix, rect.iy, rect.iwidth, rect.iheight)

                tx += labelSize.iwidth.toFloat()
                valueWidth -= labelSize.iwidth.toDouble()
            }

            graphics.paintLabel(value, tx.toInt(), ty.toInt(), valueWidth.toInt(), drawableSize.iheight)

            ty += valueSize.iheight.toFloat()
        }

        // Undoes the inset translation so the caller's graphics origin is unchanged afterwards.
        graphics.translate(-x, -y)

        return size
    }

    /**
     * Both shapes use 10 px corner arcs. The stroke is offset by half its thickness (0.25) so the
     * 0.5-wide border lies within the filled area.
     */
    fun paintBackground(g: IGraphics, size: Dimension) {
        g.color = backgroundColor
        g.fillRoundRect(0.0, 0.0, size.width, size.height, 10.0, 10.0)

        if (borderColor != null) {
            g.color = borderColor
            g.setLineWidth(borderThickness)
            val halfThickness = borderThickness / 2
            g.strokeRoundRect(
                halfThickness, halfThickness, size.iwidth - borderThickness,
                size.iheight - borderThickness, 10.0, 10.0
            )

        }
    }
}
