/*
 * Tests the Swing view end to end, on a 400 px square unless a size is given. It covers the pixel
 * colour of each row as selection, probing, colour mapping and filtering change; hit testing and
 * the rubber band; zooming and the screen transform; replacing the model; and the axis guides.
 * Helpers find a row's screen point, blend a translucent colour over the background to predict a
 * pixel, and swap in a RepaintManager that records whether a change asked for a repaint straight
 * away.
 */
package com.dradarex

import com.daltevex.dradarex.swing.SwingDradaRexView
import com.daltevex.visual.SimpleVisual
import com.dradarex.AbstractDradaRexView.Companion.lat2y
import com.dradarex.georeferencing.LatLonGeoReferencingService
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.RepaintManager
import javax.swing.SwingUtilities
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mkui.geom.Rectangle
import org.mkui.geom.Rectangle2D

class ViewTest {
    /**
     * The screen point of a row's geometry, truncated to whole pixels.
     */
    private fun <C> point(view: SwingDradaRexView<Int, C, C>, row: Int) =
        view.getPoint(view.model!!.getGeometry(row))!!.let { it.x.toInt() to it.y.toInt() }

    private fun <C> pixel(view: SwingDradaRexView<Int, C, C>, row: Int) = point(view, row).let { (x, y) -> paint(view).colorAt(x, y) }

    /** [c] painted over [background]. */
    private fun over(c: Color, background: Color): Color {
        // Source-over blend for each channel: for example, red at alpha 128 over white gives red
        // 255 and green about 127.
        val a = c.alpha / 255.0
        fun mix(f: Color.() -> Int) = (c.f() * a + background.f() * (1 - a)).toInt()
        return Color(mix { red }, mix { green }, mix { blue })
    }

    /**
     * Allows up to 2 per channel for rounding in the blend.
     */
    private fun assertClose(expected: Color, actual: Color) = assertTrue(
        listOf(expected.red - actual.red, expected.green - actual.green, expected.blue - actual.blue).all { abs(it) <= 2 }
    ) { "expected $expected but was $actual" }

    /** [change] asks Swing to repaint the view, right away and not through a timer. */
    private fun assertRepaints(view: SwingDradaRexView<*, *, *>, change: () -> Unit) {
        val thread = Thread.currentThread()
        var repainted = false
        val manager = RepaintManager.currentManager(view.nativeComponent)
        RepaintManager.setCurrentManager(object : RepaintManager() {
            override fun addDirtyRegion(c: JComponent, x: Int, y: Int, w: Int, h: Int) {
                // Only regions marked on the calling thread during change, for the view or one of
                // its descendants, count.
                repainted = repainted || Thread.currentThread() === thread && SwingUtilities.isDescendingFrom(c, view.nativeComponent)
            }
        })
        try {
            change()
        } finally {
            // Restored even when change throws, so later tests keep the usual manager.
            RepaintManager.setCurrentManager(manager)
        }
        assertTrue(repainted)
    }

    @Test
    fun rowsAreDrawnLayerByLayerAndRepaintedOnChange() {
        val model = modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0, 20.0 to 20.0))
        val view = viewOf(model)
        view.drawTiles.value = false
        val theme = view.colorTheme.value
        val background = paint(view).colorAt(1, 1)
        // An unselected row is expected in the palette's last colour, blended over the background.
        assertClose(over(theme.visiblePalette.colors.last(), background), pixel(view, 0))

        assertRepaints(view) { model.selection.setSelectedElement(0) }
        assertEquals(theme.selection, pixel(view, 0))
        // The probed row's 6 px disc lies under its 4 px selected one.
        assertRepaints(view) { model.probing.setSelected(0) }
        val (x, y) = point(view, 0)
        val image = paint(view)
        assertEquals(theme.selection, image.colorAt(x, y))
        assertEquals(theme.probing, image.colorAt(x + 4, y))

        assertRepaints(view) { model.colorMapping.column = "Latitude" }
        assertEquals(model.colorMapping.getColor(1), pixel(view, 1))
        assertRepaints(view) { model.coloring.setColor(1, Color.GREEN) }
        assertEquals(Color.GREEN, pixel(view, 1))

        @Suppress("UNCHECKED_CAST")
        val visual = model.visual as SimpleVisual<Int, String>
        assertRepaints(view) { visual.filter.setFiltered(2, true) }
        // A filtered row is drawn from the ghosted palette, and not at all once filtered rows are
        // hidden.
        assertClose(over(theme.ghostedPalette.colors.last(), background), pixel(view, 2))
        view.showFiltered.value = false
        assertEquals(background, pixel(view, 2))
    }

    @Test
    fun viewFindsRowsZoomsAndStretchesTheRubberBand() {
        val model = modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0))
        val view = viewOf(model)
        view.drawTiles.value = false
        val (x0, y0) = point(view, 0)
        val (x1, y1) = point(view, 1)
        // The nearest row is found even away from every point: 30 px left and below row 1 still
        // picks row 1.
        assertEquals(0, view.getClosestRow(x0 + 3, y0 - 3))
        assertEquals(1, view.getClosestRow(x1 - 30, y1 + 30))
        assertEquals(listOf(0), view.getRows(Rectangle2D.Double(x0 - 5.0, y0 - 5.0, 10.0, 10.0)))
        // This box starts 1 px right of row 0's point, so the point falls outside it.
        assertEquals(listOf<Int>(), view.getRows(Rectangle2D.Double(x0 + 1.0, y0 - 5.0, 10.0, 10.0)))

        // Dragged up and to the left: the band on screen is the normalized rectangle.
        view.startRubberBand(x1 + 5, y1 - 5)
        view.stretchRubberBand(x0 - 5, y0 + 5)
        val band = view.rubberBandScreen!!
        // Row 1 lies north-east of row 0, so x1 > x0 and y1 < y0 on screen; the band covers both
        // points with 5 px to spare.
        assertEquals(listOf(x0 - 5, y1 - 5, x1 - x0 + 10, y0 - y1 + 10), listOf(band.x, band.y, band.width, band.height).map { it.toInt() })
        assertEquals(listOf(0, 1), view.getRows(band))
        val image = paint(view)
        // The band's top edge is drawn in a dark colour along its first pixels.
        assertTrue((band.x.toInt() + 1..band.x.toInt() + 8).all { image.colorAt(it, band.y.toInt()).red < 128 })
        view.stopRubberBand()
        assertNull(view.rubberBandScreen)

        view.zoom(false, 15.0, 25.0, lat2y(15.0), lat2y(15.0) + 10)
        val t = view.screenTransform
        // Zooming to 10 by 10 world units fills the 400 px square exactly, with y flipped so that
        // the larger Mercator y is at the top.
        assertEquals(listOf(0.0, 400.0, 400.0, 0.0),
            listOf(t.x.worldToScreen(15.0), t.x.worldToScreen(25.0), t.y.worldToScreen(lat2y(15.0)), t.y.worldToScreen(lat2y(15.0) + 10)))
    }

    @Test
    fun screenTransformMapsBothWaysAndKeepsOneScaleWhileTheAspectRatioIsMaintained() {
        val view = viewOf(modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0)), 400, 200)
        val t = view.screenTransform
        view.zoom(false, 10.0, 20.0, 12.0, 22.0)
        // With the aspect ratio kept, pixels per world unit match on both axes even though the
        // view is 400 by 200.
        assertEquals(400 / (t.x.screenToWorld(400) - t.x.screenToWorld(0)), 200 / (t.y.screenToWorld(0) - t.y.screenToWorld(200)), 1e-9)

        view.isMaintainAspectRatio = false
        view.zoom(false, 10.0, 30.0, 12.0, 22.0)
        assertEquals(listOf(0.0, 400.0, 200.0, 0.0),
            listOf(t.x.worldToScreen(10.0), t.x.worldToScreen(30.0), t.y.worldToScreen(12.0), t.y.worldToScreen(22.0)))
        // Screen x 100 is a quarter of the way across 10..30, giving 15; screen y 50 is a quarter
        // of the way down from 22 towards 12, giving 19.5.
        assertEquals(listOf(15.0, 19.5), listOf(t.x.screenToWorld(100), t.y.screenToWorld(50)))
        // A screen rectangle maps corner by corner: its top edge is its y, so the height is negative.
        val world = t.screenToWorld(Rectangle(100, 50, 200, 100))
        assertEquals(listOf(15.0, 19.5, 10.0, -5.0), listOf(world.x, world.y, world.width, world.height))
        for (screen in listOf(t.worldToScreen(world), view.worldToScreen(world))) {
            assertEquals(listOf(100, 50, 200, 100), listOf(screen.ix, screen.iy, screen.iwidth, screen.iheight))
        }
    }

    @Test
    fun aNewModelResetsTheAxesAndIsDrawn() {
        val old = modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0))
        val view = viewOf(old)
        view.drawTiles.value = false
        val background = paint(view).colorAt(1, 1)
        val model = modelOf(placesFrame(-40.0 to -60.0, -20.0 to -37.0))
        view.model = model
        val x = view.xRangeModel
        val y = view.yRangeModel
        // Setting a model resets the ranges to that model's bounds, with latitude in Mercator y.
        assertEquals(listOf(model.minX, model.maxX, lat2y(model.minY), lat2y(model.maxY)), listOf(x.minimum, x.maximum, y.minimum, y.maximum))
        assertTrue(pixel(view, 0) != background && pixel(view, 1) != background)

        old.geoReferencingService = LatLonGeoReferencingService(placesFrame(0.0 to 0.0, 1.0 to 1.0))
        // Changes in the replaced model no longer move the view's ranges.
        assertEquals(model.minX, x.minimum)

        // A model with the same bounds and the rows swapped: its rows are found where it puts them.
        val (x0, y0) = point(view, 0)
        val around = Rectangle2D.Double(x0 - 5.0, y0 - 5.0, 10.0, 10.0)
        assertEquals(listOf(0), view.getRows(around))
        val swapped = modelOf(placesFrame(-20.0 to -37.0, -40.0 to -60.0))
        view.model = swapped
        assertEquals(listOf(1), view.getRows(around))
        // The same when the model's own geo-referencing changes.
        swapped.geoReferencingService = LatLonGeoReferencingService(placesFrame(-40.0 to -60.0, -20.0 to -37.0))
        assertEquals(listOf(0), view.getRows(around))
    }

    private fun guideImage(guide: JComponent, width: Int, height: Int): BufferedImage {
        // Places the guide in a parent panel with no layout manager, so the size set next is kept.
        JPanel(null).add(guide)
        guide.setSize(width, height)
        return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also {
            SwingUtilities.invokeAndWait { it.createGraphics().run { guide.paint(this); dispose() } }
        }
    }

    /** The inked pixels of [image] inside [r], cropped to them, one string a row. */
    private fun ink(image: BufferedImage, r: java.awt.Rectangle): List<String> {
        // Marks each pixel that is more than half opaque with #.
        val rows = (r.y until r.y + r.height).map { y -> (r.x until r.x + r.width).joinToString("") { x -> if (image.getRGB(x, y) ushr 24 > 128) "#" else " " } }
        val inked = rows.filter { it.isNotBlank() }
        // Crops to the leftmost inked column across all rows and trims the right side, so glyphs
        // compare the same wherever they were drawn.
        val left = inked.minOf { it.indexOfFirst { c -> c == '#' } }
        return inked.map { it.substring(left).trimEnd() }
    }

    private fun textInk(guide: JComponent, text: String): List<String> {
        // Draws the text alone in the guide's font to get the pattern the guide should show.
        val image = BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().run { font = guide.font; drawString(text, 5, 20); dispose() }
        return ink(image, java.awt.Rectangle(0, 0, 60, 30))
    }

    @Test
    fun guidesShowTheWorldCoordinatesOfTheVisibleRange() {
        val view = viewOf(modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0)))
        view.zoom(false, 10.0, 20.0, 12.0, 22.0)
        // A tick for each unit, 40 px apart, with its value below (x) or to its left (y).
        val x = guideImage(view.xGuide, 400, 24)
        // World 10..20 over 400 px gives a tick every 40 px, and pixel 20, between two ticks,
        // stays empty.
        assertTrue((1..9).all { x.getRGB(40 * it, 1) ushr 24 > 128 } && x.getRGB(20, 1) ushr 24 == 0)
        // The label for 15 is looked for below x 200, the position of the tick for 15.
        assertEquals(textInk(view.xGuide, "15"), ink(x, java.awt.Rectangle(185, 5, 30, 19)))
        val y = guideImage(view.yGuide, 50, 400)
        // The y guide's ticks run up from the bottom, and 17 is 5 units above 12, which puts it at
        // y 200.
        assertTrue((1..9).all { y.getRGB(48, 400 - 40 * it) ushr 24 > 128 } && y.getRGB(48, 20) ushr 24 == 0)
        assertEquals(textInk(view.yGuide, "17"), ink(y, java.awt.Rectangle(0, 190, 45, 20)))
    }
}
