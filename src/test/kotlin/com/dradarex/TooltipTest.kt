/*
 * Tests the tooltip a view shows for a row. Its lines come from the row's tooltip columns, with a
 * label on each line but the first. Its painted area is found by comparing paints with and without
 * it: placement follows the anchor and flips near the view's edges, and hiding the tooltip
 * restores the plain paint. The size test builds tooltips straight from a model.
 */
package com.dradarex

import com.dradarex.tooltip.DradaRexTooltip
import java.awt.Rectangle
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.mkui.geom.Point
import org.mkui.graphics.SwingIGraphics

class TooltipTest {
    /**
     * The bounds of the pixels that differ between two paints.
     */
    private fun changed(a: BufferedImage, b: BufferedImage): Rectangle? {
        var r: Rectangle? = null
        for (x in 0 until a.width) for (y in 0 until a.height) {
            // Grows a union of one-pixel rectangles, so the result stays null when the two paints
            // are identical.
            if (a.getRGB(x, y) != b.getRGB(x, y)) r = r?.union(Rectangle(x, y, 1, 1)) ?: Rectangle(x, y, 1, 1)
        }
        return r
    }

    @Test
    fun tooltipShowsTheRowsLinesBesideTheAnchor() {
        val view = placesView()
        view.drawTiles.value = false
        val plain = paint(view)
        view.showTooltip(0, Point(100, 200))
        val tooltip = view.tooltip as DradaRexTooltip<Int, String>
        assertEquals(listOf("country_name", "Status", "Owned by", "Capital"), tooltip.lines.map { it.column })
        assertEquals(listOf(null, "Status: ", "Owned by: ", "Capital: "), tooltip.lines.map { it.label?.text })
        assertEquals(listOf("Country 0", "territory", "Owner 0", "Capital 0"), tooltip.lines.map { it.getValue(0).text })
        val shown = paint(view)
        val size = tooltip.computePreferredSize(SwingIGraphics(shown.createGraphics()))
        // 5 px right of the anchor and above it, or left and below where it would leave the view.
        assertEquals(Rectangle(105, 195 - size.iheight, size.iwidth, size.iheight), changed(plain, shown))
        view.showTooltip(0, Point(390, 10))
        // Near the top-right corner at (390,10), the box ends 5 px left of x 390 and starts 5 px
        // below y 10.
        assertEquals(Rectangle(385 - size.iwidth, 15, size.iwidth, size.iheight), changed(plain, paint(view)))

        view.hideTooltip()
        assertNull(view.tooltip)
        assertNull(changed(plain, paint(view)))

        // Without a location, at the centre of the row's shape; independent rows have no owner.
        view.showTooltip(1, null)
        val independent = view.tooltip as DradaRexTooltip<Int, String>
        // The expected centre is the screen point of longitude 20 and latitude 0, with latitude
        // converted through lat2y.
        val centre = view.screenTransform.x.worldToScreenPrecise(20.0).toInt() to view.screenTransform.y.worldToScreenPrecise(AbstractDradaRexView.lat2y(0.0)).toInt()
        assertEquals(centre, independent.desiredLocation!!.ix to independent.desiredLocation!!.iy)
        assertEquals(listOf("country_name", "Status", "Capital"), independent.lines.map { it.column })
    }

    @Test
    fun tooltipIsSizedFromItsLines() {
        val model = modelOf(placesFrame(0.0 to 0.0, 10.0 to 10.0))
        val g = SwingIGraphics(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics())
        val independent = DradaRexTooltip(model, 1, null)
        // The height of a single value line, used to predict the heights of both tooltips.
        val line = g.sizeLabel(independent.lines[0].getValue(1), 226, 1000).preferredSize.iheight
        // Row 0 is a territory and gets four lines; row 1 is independent and gets three, with no
        // owner line.
        val sizes = listOf(DradaRexTooltip(model, 0, null), independent).map { it.computePreferredSize(g).let { s -> s.iwidth to s.iheight } }
        // Fixed width; the lines' heights plus 2 px insets above and below.
        assertEquals(listOf(230 to 4 * line + 4, 230 to 3 * line + 4), sizes)
    }
}
