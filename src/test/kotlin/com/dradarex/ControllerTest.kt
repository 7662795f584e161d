/*
 * Drives both controllers with synthetic mouse, wheel and key events on a view of four points, and
 * checks the effect on selection, probing, tooltips and the visible x and y ranges. The helpers
 * build events and send them to whichever component a controller listens on. `controlled` picks
 * that component and the size of a wheel notch, and `gestures` runs one shared sequence whose
 * later steps build on the zoom left by earlier ones.
 */
package com.dradarex

import com.daltevex.dradarex.swing.SwingDradaRexController
import com.daltevex.dradarex.swing.SwingDradaRexView
import com.daltevex.visual.SimpleVisual
import com.dradarex.tooltip.DradaRexTooltip
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent.ALT_DOWN_MASK
import java.awt.event.InputEvent.BUTTON1_DOWN_MASK
import java.awt.event.InputEvent.BUTTON2_DOWN_MASK
import java.awt.event.InputEvent.CTRL_DOWN_MASK
import java.awt.event.InputEvent.SHIFT_DOWN_MASK
import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.KeyEvent.KEY_RELEASED
import java.awt.event.KeyEvent.VK_P
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_SPACE
import java.awt.event.KeyEvent.VK_Z
import java.awt.event.MouseEvent
import java.awt.event.MouseEvent.BUTTON1
import java.awt.event.MouseEvent.BUTTON2
import java.awt.event.MouseEvent.MOUSE_DRAGGED
import java.awt.event.MouseEvent.MOUSE_ENTERED
import java.awt.event.MouseEvent.MOUSE_EXITED
import java.awt.event.MouseEvent.MOUSE_MOVED
import java.awt.event.MouseEvent.MOUSE_PRESSED
import java.awt.event.MouseEvent.MOUSE_RELEASED
import java.awt.event.MouseWheelEvent
import kotlin.math.roundToInt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The screen position of a row's point.
 */
internal fun SwingDradaRexView<Int, *, *>.at(row: Int): Point = getPoint(model!!.getGeometry(row))!!.let { Point(it.x.toInt(), it.y.toInt()) }

/**
 * Rows 0..3 lie west, east, north and south of the centre of a 400 x 400 view.
 */
internal fun placesView() = viewOf(modelOf(placesFrame(0.0 to -20.0, 0.0 to 20.0, 20.0 to 0.0, -20.0 to 0.0))).apply {
    tooltipFactory = { m, row, location -> DradaRexTooltip(m, row, location) }
}

/**
 * Sends one mouse event, with a click count of 1, through the component's normal dispatch, so the
 * listeners registered on it receive the event.
 */
private fun Component.mouse(id: Int, p: Point, mods: Int = 0, button: Int = MouseEvent.NOBUTTON) =
    dispatchEvent(MouseEvent(this, id, 0L, mods, p.x, p.y, 1, false, button))

private fun Component.click(p: Point, mods: Int = 0) {
    // The press carries the button-1 down mask and the release does not.
    mouse(MOUSE_PRESSED, p, mods or BUTTON1_DOWN_MASK, BUTTON1)
    mouse(MOUSE_RELEASED, p, mods, BUTTON1)
}

/**
 * Presses at the first point, drags through all of them (the first drag only records where it
 * starts) and releases at the last.
 */
private fun Component.drag(mods: Int, vararg ps: Point, button: Int = BUTTON1) {
    // Drag events carry the down mask of the button that is held.
    val down = mods or (if (button == BUTTON1) BUTTON1_DOWN_MASK else BUTTON2_DOWN_MASK)
    mouse(MOUSE_PRESSED, ps[0], down, button)
    for (p in ps) mouse(MOUSE_DRAGGED, p, down)
    mouse(MOUSE_RELEASED, ps.last(), mods, button)
}

private fun Component.wheel(p: Point, notches: Int) =
    dispatchEvent(MouseWheelEvent(this, MouseEvent.MOUSE_WHEEL, 0L, 0, p.x, p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches))

/**
 * Key events go straight to each key listener instead of through dispatch.
 */
private fun Component.key(id: Int, code: Int) = keyListeners.forEach {
    val e = KeyEvent(this, id, 0L, 0, code, KeyEvent.CHAR_UNDEFINED)
    if (id == KEY_PRESSED) it.keyPressed(e) else it.keyReleased(e)
}

class ControllerTest {
    /**
     * The view with a controller, the component that receives its events, and a wheel notch's
     * share of the extent.
     */
    private fun controlled(swing: Boolean): Triple<SwingDradaRexView<Int, String, String>, Component, Double> {
        val view = placesView()
        return if (swing) {
            SwingDradaRexController(view)
            // The Swing controller listens on the view's own component, and one wheel notch
            // changes the extent by 5%.
            Triple(view, view.nativeComponent, 0.05)
        } else {
            DefaultDradaRexController(view)
            // The default controller listens on the single canvas inside the view's component, and
            // one wheel notch changes the extent by 0.2%.
            Triple(view, view.nativeComponent.components.single(), 0.002)
        }
    }

    private fun gestures(swing: Boolean): Pair<SwingDradaRexView<Int, String, String>, Component> {
        val (view, c, notch) = controlled(swing)
        val model = view.model!!
        // These are the screen points of the west, east, north and south rows.
        val (w, e, n, s) = (0..3).map { view.at(it) }
        // A plain click replaces the selection; a Control click toggles a row in or out.
        c.click(w)
        assertEquals(setOf(0), model.selection.selectedElements)
        c.click(e, CTRL_DOWN_MASK)
        assertEquals(setOf(0, 1), model.selection.selectedElements)
        c.click(e, CTRL_DOWN_MASK)
        assertEquals(setOf(0), model.selection.selectedElements)
        // A plain drag from row 0 to row 2 ends with only row 2 selected and probed.
        c.drag(0, w, n)
        assertEquals(setOf(2), model.selection.selectedElements)
        assertEquals(2, model.probing.selected)
        // The band runs from the press point; with Control its rows are added.
        c.drag(ALT_DOWN_MASK, Point(1, 1), Point(210, 210))
        // The band from (1, 1) to (210, 210) holds the west and north points, which lie left of or
        // above the centre at 200.
        assertEquals(setOf(0, 2), model.selection.selectedElements)
        // Holding Shift sends its key press first: it must not leave the selection mode.
        c.key(KEY_PRESSED, VK_SHIFT)
        c.drag(CTRL_DOWN_MASK or SHIFT_DOWN_MASK, Point(s.x + 5, s.y + 5), Point(e.x + 5, e.y - 5))
        c.key(KEY_RELEASED, VK_SHIFT)
        // Control with Shift adds to the selection, which now holds all four rows, and the band is
        // cleared on release.
        assertEquals(setOf(0, 1, 2, 3), model.selection.selectedElements)
        assertNull(view.rubberBandScreen)

        // Probing follows the pointer; it is cleared when the pointer leaves the component and set
        // again when the pointer enters over a row.
        c.mouse(MOUSE_MOVED, e)
        assertEquals(1, model.probing.selected)
        c.mouse(MOUSE_EXITED, e)
        assertNull(model.probing.selected)
        c.mouse(MOUSE_ENTERED, s)
        assertEquals(3, model.probing.selected)

        // 30% in around the pointer: the world point under it stays there.
        val x = view.xRangeModel
        val extent = x.extent
        val wx = view.screenTransform.x.screenToWorld(100)
        val wy = view.screenTransform.y.screenToWorld(300)
        // 0.3 / 0.05 gives -6 notches for Swing and 0.3 / 0.002 gives -150 for the canvas. Both
        // cut the extent to 0.7 of its size, so the notch shares add up instead of compounding.
        c.wheel(Point(100, 300), -(0.3 / notch).roundToInt())
        assertEquals(0.7 * extent, x.extent, 1e-9)
        assertEquals(wx, view.screenTransform.x.screenToWorld(100), 1e-9)
        assertEquals(wy, view.screenTransform.y.screenToWorld(300), 1e-9)

        // Panning: the map follows the pointer, 40 px to the right.
        val start = x.start
        // This is the world distance that 40 px covers at the current zoom; dragging right by 40
        // px moves the range start left by that amount.
        val moved = view.screenTransform.x.screenToWorld(240) - view.screenTransform.x.screenToWorld(200)
        c.key(KEY_PRESSED, VK_P)
        c.drag(0, Point(200, 200), Point(240, 200))
        c.key(KEY_RELEASED, VK_P)
        assertEquals(start - moved, x.start, 1e-9)
        assertEquals(0.7 * extent, x.extent, 1e-9)

        // Middle drag 10 px up zooms in by 10%.
        c.key(KEY_PRESSED, VK_Z)
        // With Z held, a middle-button drag 10 px up takes 10% off the extent: 0.7 × 0.9 = 0.63 of
        // the first extent.
        c.drag(0, Point(200, 210), Point(200, 200), button = BUTTON2)
        c.key(KEY_RELEASED, VK_Z)
        assertEquals(0.63 * extent, x.extent, 1e-9)
        return view to c
    }

    @Test
    fun swingControllerActsOnTheViewsComponent() {
        val (view) = gestures(true)
        // In a window the deepest listening component gets the events: the canvas must not listen.
        val canvas = view.nativeComponent.components.single()
        assertTrue(canvas.mouseListeners.isEmpty() && canvas.mouseMotionListeners.isEmpty() && canvas.mouseWheelListeners.isEmpty())
    }

    @Test
    fun canvasControllerActsOnTheCanvasAndShowsTooltips() {
        val (view, c) = gestures(false)
        // Moving over row 2 opens a tooltip for that row at the pointer, and leaving the canvas
        // removes it.
        val p = view.at(2)
        c.mouse(MOUSE_MOVED, p)
        val tooltip = view.tooltip as DradaRexTooltip<*, *>
        assertEquals(2, tooltip.row)
        assertEquals(p.x to p.y, tooltip.desiredLocation!!.ix to tooltip.desiredLocation!!.iy)
        c.mouse(MOUSE_EXITED, p)
        assertNull(view.tooltip)
    }

    @Test
    fun wheelZoomStaysInTheWorldWithABoundedExtent() {
        for (swing in listOf(true, false)) {
            val (view, c, notch) = controlled(swing)
            val x = view.xRangeModel
            // The view starts with the whole world in view.
            val world = x.maximum - x.minimum
            assertEquals(world, x.extent, 1e-9)
            val y = view.yRangeModel
            fun wheel(p: Point, amount: Double) = c.wheel(p, (amount / notch).roundToInt())
            // The extent is multiplied by 1 plus the amount: -0.25 leaves 0.75 of the world, and
            // +0.2 then gives 0.75 × 1.2 = 0.9.
            wheel(Point(0, 400), -0.25)
            // Around the top-right corner the range would start south-west of the world: it is
            // moved back, keeping its extent.
            wheel(Point(400, 0), 0.2)
            assertEquals(x.minimum, x.start, 1e-9)
            assertEquals(y.minimum, y.start, 1e-9)
            assertEquals(0.9 * world, x.extent, 1e-9)
            // An amount of 1.0 would double 0.9 to 1.8 worlds; the extent stops at the whole
            // world.
            wheel(Point(200, 200), 1.0)
            assertEquals(world, x.extent, 1e-9)
            // Swing: a range that collapses is not applied; canvas: held at the minimum extent.
            wheel(Point(200, 200), -2.0)
            if (swing) assertEquals(world, x.extent, 1e-9) else assertTrue(x.extent >= x.minimumExtent && x.extent < 2 * x.minimumExtent)
        }
    }

    @Test
    fun panningStopsAtTheWorldsEdgeAndModeKeysActWhileHeld() {
        for (swing in listOf(true, false)) {
            val (view, c, notch) = controlled(swing)
            val x = view.xRangeModel
            val y = view.yRangeModel
            c.wheel(Point(200, 200), -(0.5 / notch).roundToInt())
            val extent = x.extent
            // Space held pans. Dragging 1800 px toward the lower right would run past the world,
            // so the range stops with its x start at the minimum and its y end at the maximum, and
            // keeps its extent.
            c.key(KEY_PRESSED, VK_SPACE)
            c.drag(0, Point(200, 200), Point(2000, 2000))
            c.key(KEY_RELEASED, VK_SPACE)
            assertEquals(x.minimum, x.start, 1e-9)
            assertEquals(y.maximum, y.start + y.extent, 1e-9)
            assertEquals(extent, x.extent, 1e-9)

            // Releasing any key restores the mode from before the first mode key, not Panning.
            c.key(KEY_PRESSED, VK_P)
            c.key(KEY_PRESSED, VK_Z)
            c.key(KEY_RELEASED, VK_Z)
            val start = x.start
            c.drag(0, view.at(1), view.at(0))
            assertEquals(start, x.start)
            assertEquals(setOf(0), view.model!!.selection.selectedElements)
        }
    }

    @Test
    fun draggingWhereNoRowIsVisibleSelectsNothing() {
        for (swing in listOf(true, false)) {
            val (view, c) = controlled(swing)
            val model = view.model!!
            @Suppress("UNCHECKED_CAST")
            val visual = model.visual as SimpleVisual<Int, String>
            (0..3).forEach { visual.filter.setFiltered(it, true) }
            // With every row filtered out, both plain and Control drags over an empty area leave
            // the selection empty.
            for (mods in listOf(0, CTRL_DOWN_MASK)) {
                c.drag(mods, Point(100, 100), Point(120, 120))
                assertEquals(setOf<Int>(), model.selection.selectedElements)
            }
        }
    }
}
