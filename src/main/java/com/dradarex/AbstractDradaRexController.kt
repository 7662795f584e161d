/*
 * Turns keyboard and mouse input on a view into selection, probing, zooming and panning, all
 * expressed through the view's x and y range models and its model's selection and probing.
 * Pressing a mode key switches the mode for as long as it is held, and mouseDragged reads that
 * mode to decide whether a drag zooms, pans or selects. Press, drag and release share state in the
 * inner listener: the last drag event, the press point and a row whose selection waits for
 * release. This lets one press-drag-release sequence act as a single gesture. Zooming reads the
 * viewport and world rectangles, fits each axis with Range, and then calls the view's zoom.
 */
package com.dradarex

import org.mkui.canvas.KeyEvent
import org.mkui.canvas.KeyListener
import org.mkui.canvas.MouseEvent
import org.mkui.canvas.MouseListener
import org.mkui.canvas.MouseMotionListener
import org.mkui.canvas.MouseWheelEvent
import org.mkui.canvas.MouseWheelListener
import org.mkui.geom.Point
import org.mkui.geom.Rectangle2D
import java.awt.event.KeyEvent.VK_P
import java.awt.event.KeyEvent.VK_S
import java.awt.event.KeyEvent.VK_SPACE
import java.awt.event.KeyEvent.VK_Z
import kotlin.math.max
import kotlin.math.min

/**
 * Base controller that handles keyboard and mouse interaction with a [DradaRexView]: selection, probing, panning and zooming.
 */
abstract class AbstractDradaRexController<Row, Column> constructor(view: DradaRexView<Row, Column>?) : DradaRexController<Row, Column> {
    /**
     * Only mouseDragged reads the mode; keyPressed sets it and keyReleased restores it.
     */
    enum class Mode {
        Selection,
        Zooming,
        Panning
    }

    /**
     * The setter registers the one key listener, and the one DefaultMouseListener for mouse,
     * motion and wheel events, on the view it is given. The init block passes the constructor
     * argument through this setter, so the listeners are attached at construction.
     */
    override var view: DradaRexView<Row, Column>? = null
        set(value) {
            field?.let {}
            field = value
            value?.apply {
                addKeyListener(keyListener)
                addMouseListener(mouseListener)
                addMouseMotionListener(mouseListener)
                addMouseWheelListener(mouseListener)
            }
        }

    /**
     * The current [Mode].
     */
    private var mode = Mode.Selection

    /**
     * Is multiple selection enabled?  If `false` multiple selection is disabled.
     */
    private val multipleSelectionEnabled = true

    /**
     * A new selection is made at popup trigger if this is `true`.
     */
    private var selectOnPopupTrigger = false
    private var improvedBorderZooming = false
    private val mouseListener: DefaultMouseListener = DefaultMouseListener()
    /**
     * Mode keys act as hold-to-switch modifiers rather than toggles.
     */
    private val keyListener: KeyListener = object : KeyListener {
        // Holds the mode in effect before the first held mode key, and is captured only while
        // null. Example: in Selection, press Z to get Zooming with oldMode Selection, then press P
        // to get Panning with oldMode still Selection. Releasing any key then returns to
        // Selection.
        var oldMode: Mode? = null
        override fun keyTyped(event: KeyEvent) {}
        override fun keyPressed(event: KeyEvent) {
            if (event.keyCode == VK_S) {
                if (oldMode == null) {
                    oldMode = mode
                }
                mode = Mode.Selection
            }
            if (event.keyCode == VK_Z) {
                if (oldMode == null) {
                    oldMode = mode
                }
                mode = Mode.Zooming
            }
            // P and the space bar both select panning.
            if (event.keyCode == VK_P || event.keyCode == VK_SPACE) {
                if (oldMode == null) {
                    oldMode = mode
                }
                mode = Mode.Panning
            }
        }

        // Fires for every released key, not only mode keys. It restores the saved mode and clears
        // oldMode so that the next mode key captures afresh.
        override fun keyReleased(event: KeyEvent) {
            oldMode?.let {
                mode = it
                oldMode = null
            }
        }
    }

    /**
     * The amount is the fraction of the current visible extent to add: positive values widen the
     * view (zoom out) and negative values narrow it. The centre is in world coordinates. Each axis
     * is fitted separately by Range against its range model's minimum and maximum extent. The
     * view's zoom is called with both intervals, and only when both are non-empty.
     */
    private fun zoom(amount: Double, xCenter: Double, yCenter: Double) {
        val viewport: Rectangle2D = viewport
        val world = world
        val view = view!!
        val xRange = Range(amount, xCenter, viewport.minX, viewport.width,
                world.minX,
                world.maxX,
                view.xRangeModel.minimumExtent, view.xRangeModel.maximumExtent).invoke()
        val xMin = xRange.min
        val xMax = xRange.max
        val yRange = Range(amount, yCenter, viewport.minY, viewport.height,
        world.minY,
                             world.maxY,
                view.yRangeModel.minimumExtent, view.yRangeModel.maximumExtent).invoke()
        val yMin = yRange.min
        val yMax = yRange.max
        if (xMin < xMax && yMin < yMax) {
            view.zoom(false, xMin, xMax, yMin, yMax)
        }
    }

    /**
     * The visible window, built from each range model's start and extent. It needs a view to be
     * set, or the !! throws.
     */
    val viewport: Rectangle2D
        get() {
            val view = view!!
            return Rectangle2D.Double(
                    view.xRangeModel.start,
                    view.yRangeModel.start,
                    view.xRangeModel.extent,
                    view.yRangeModel.extent)
        }

    /**
     * The full bounds, from each range model's minimum to its maximum, converted to Double.
     */
    val world: Rectangle2D
        get() {
            val view = view!!
            return Rectangle2D.Double(
                    view.xRangeModel.minimum.toDouble(),
                    view.yRangeModel.minimum.toDouble(),
                    view.xRangeModel.maximum.toDouble() - view.xRangeModel.minimum.toDouble(),
                    view.yRangeModel.maximum.toDouble() - view.yRangeModel.minimum.toDouble())
        }

    /**
     * Computes a new [min, max] for one axis from the current start and extent, a zoom amount, an
     * optional centre, the world bounds (_minRange, _maxRange) and the allowed extent limits.
     */
    private inner class Range(private val _amount: Double, private val _center: Double?, private val _start: Double, private val _extent: Double, private val _minRange: Double, private val _maxRange: Double, private val _minExtent: Double, private val _maxExtent: Double) {
        private var _min = 0.0
        private var _max = 0.0
        val min: Double
            get() = _min
        val max: Double
            get() = _max

        operator fun invoke(): Range {
            val range = _extent
            // The new width is the extent times (1 + amount), clamped to the extent limits.
            // Example: extent 100 and amount 0.1 give 110, unless _maxExtent is smaller.
            val newRange = max(_minExtent, min(_maxExtent, range + range * _amount))
            if (_center != null) {
                // Keeps the centre at the same fraction of the window. Example: start 0, extent
                // 100, centre 25 and new width 120 give min = 25 - 120 * 0.25 = -5 and max = 25 +
                // 120 * 0.75 = 115.
                _min = _center - newRange * ((_center - _start) / range)
                _max = _center + newRange * ((_start + _extent - _center) / range)
            } else {
                // With no centre, the window grows or shrinks from its start edge.
                _min = _start
                _max = _start + newRange
            }
            // Shifts the window back inside the world and keeps its width. With world 0..200, the
            // -5..115 window above becomes 0..120.
            if (_min < _minRange) {
                _max += _minRange - _min
                _min = _minRange
            }
            if (_max > _maxRange) {
                _min -= _max - _maxRange
                _max = _maxRange
            }
            // The final clamps handle a width larger than the world, where the two shifts cannot
            // both hold. Example: world 0..100 with width 120 goes 0..120, then -20..100, then
            // 0..100.
            _min = max(_minRange, _min)
            _max = min(_maxRange, _max)
            return this
        }
    }

    /**
     * Holds the state of one gesture across press, drag and release.
     */
    inner class DefaultMouseListener : MouseListener, MouseMotionListener, MouseWheelListener {
        /**
         * The previous drag event, used for per-event deltas. It is null after a release, so the
         * first drag event of a gesture only records itself.
         */
        private var last: MouseEvent? = null
        /**
         * A row that was already selected when the drag reached it. A left release then collapses
         * the selection to this row.
         */
        private var selectOnRelease: Row? = null
        private var zoomOnRelease: Point? = null
        private var zoomingPoint: Point? = null
        /**
         * The anchor for the rubber band, which is started later on an Alt or Shift drag.
         */
        private var pressedPoint: Point? = null

        override fun mouseClicked(event: MouseEvent) {}
        /**
         * Without the multiple-selection key, an unselected row, or any row while more than one is
         * selected, becomes the only selection. Pressing the sole selected row leaves it as it is.
         * With the key, the row's state is toggled, and isSelectionMode records whether it was
         * turned on. Pressing where there is no closest row clears the selection.
         */
        override fun mousePressed(event: MouseEvent) {
            view?.let { v ->
                val model = v.model
                model?.let {
                    pressedPoint = Point(event.x, event.y)
                    val bestrow = v.getClosestRow(event.x, event.y)
                    if (bestrow != null) {
                        if (!event.isMultipleSelectionKey) {
                            if (!model.selection.isSelected(bestrow) || model.selection.selectedCount > 1) {
                                model.selection.clearSelection()
                                model.selection.setSelectedElement(bestrow)
                                v.isSelectionMode = model.selection.isSelected(bestrow)
                            }
                        } else {
                            v.isSelectionMode = !model.selection.isSelected(bestrow)
                            if (v.isSelectionMode) {
                                model.selection.setSelectedState(bestrow, true)
                            } else {
                                model.selection.setSelectedState(bestrow, false)
                            }
                        }
                    } else {
                        model.selection.clearSelection()
                    }
                }
            }
        }

        override fun mouseReleased(event: MouseEvent) {
            view?.let { v ->
                v.model?.let {
                    // Popup-trigger releases skip the selection and rubber band work.
                    if (!event.isPopupTrigger) {
                        // Resolves the selection deferred in mouseDragged. Because each drag event
                        // resets selectOnRelease, only a drag that ends on an already-selected row
                        // reaches this step.
                        if (selectOnRelease != null && event.isLeftMouseButton) {
                            it.selection.clearSelection()
                            if (multipleSelectionEnabled) {
                                selectOnRelease?.let {
                                    addToSelection(
                                            it)
                                }
                            } else {
                                setSelection(selectOnRelease)
                            }
                            selectOnRelease = null
                        }
                        if (zoomOnRelease != null) {
                            if (event.isLeftMouseButton) {
                            }
                            zoomOnRelease = null
                        }
                        // Called on every non-popup release, whether or not a band was started.
                        v.stopRubberBand()
                    } else if (selectOnPopupTrigger) {
                        val node = v.getClosestRow(event.x, event.y)
                        setSelection(node)
                    }
                    // Clears the delta source so that the next drag starts a new gesture.
                    last = null
                }
            }
        }

        /**
         * Matches mouseMoved, so probing and the tooltip follow the row nearest the cursor from
         * the moment it enters.
         */
        override fun mouseEntered(event: MouseEvent) {
            view?.let { v ->
                v.model?.let {
                    val closest = v.getClosestRow(event.x, event.y)
                    it.probing.setSelected(closest)
                    v.showTooltip(closest, Point(event.x, event.y))
                }
            }
        }

        /**
         * Clears probing and the tooltip so that no hover state stays after the cursor leaves.
         */
        override fun mouseExited(event: MouseEvent) {
            view?.let { v ->
                v.model?.let {
                    it.probing.clearSelection()
                    v.tooltip = null
                }
            }
        }

        override fun mouseDragged(event: MouseEvent) {
            view?.let { v ->
                val controller = this@AbstractDradaRexController

                v.model?.let { model ->
                    if (last != null) {
                        when (mode) {
                            // The vertical pixel delta divided by 100 is the zoom amount. Dragging
                            // 10 pixels toward larger screen y gives 0.1, which widens both
                            // extents by 10% around the world point under the cursor.
                            Mode.Zooming -> if (event.isMiddleMouseButton) {
                                controller.zoom(
                                        (event.y - last!!.y) / 100.0,
                                        v.screenTransform.x.screenToWorld(
                                                event.x.toDouble()),
                                        v.screenTransform.y.screenToWorld(
                                                event.y.toDouble())
                                )
                                zoomOnRelease = null
                            }
                            Mode.Panning -> {
                                if (event.isLeftMouseButton) {
                                    val viewport: Rectangle2D = controller.viewport
                                    val world: Rectangle2D = controller.world
                                    // The offset is world(last) minus world(current), so the
                                    // content follows the cursor. If the cursor moves from world x
                                    // 40 to 50, the viewport shifts by -10.
                                    var xMin = viewport.minX + (v.screenTransform.x.screenToWorld(last!!.x.toDouble()) - v.screenTransform.x.screenToWorld(event.x.toDouble()))
                                    var xMax = viewport.maxX + (v.screenTransform.x.screenToWorld(last!!.x.toDouble()) - v.screenTransform.x.screenToWorld(event.x.toDouble()))
                                    var yMin = viewport.minY + (v.screenTransform.y.screenToWorld(last!!.y.toDouble()) - v.screenTransform.y.screenToWorld(event.y.toDouble()))
                                    var yMax = viewport.maxY + (v.screenTransform.y.screenToWorld(last!!.y.toDouble()) - v.screenTransform.y.screenToWorld(event.y.toDouble()))
                                    if (xMin < world.minX) {
                                        //called when the left edge of viewport is "inside" of the left edge
                                        xMax += world.minX - xMin
                                        xMin = world.minX
                                    }
                                    if (xMax > world.maxX) {
                                        //called when the right edge of viewport is "inside" of the right edge
                                        xMin -= xMax - world.maxX
                                        xMax = world.maxX
                                    }
                                    xMin = max(world.minX, xMin) //stops panning when the left edge of viewport is outside of the left edge
                                    xMax = min(world.maxX, xMax) //stops panning when the right edge of viewport is outside of the right edge
                                    if (yMin < world.minY) {
                                        //called when the bottom edge of viewport is "inside" of the bottom edge
                                        yMax += world.minY - yMin
                                        yMin = world.minY
                                    }
                                    if (yMax > world.maxY) {
                                        //called when the top edge of viewport is "inside" of the top edge
                                        yMin -= yMax - world.maxY
                                        yMax = world.maxY
                                    }
                                    yMin = max(world.minY, yMin) //stops panning when the bottom edge of viewport is outside of the bottom edge
                                    yMax = min(world.maxY, yMax) //stops panning when the top edge of viewport is outside of the top edge
                                    if (xMin < xMax && yMin < yMax) {
                                        v.zoom(
                                                false, xMin, xMax, yMin, yMax)
                                    }
                                }
                            }
                            // Selection drags use only the left button.
                            Mode.Selection -> if (event.isLeftMouseButton) {
                                if (event.isAltKeyDown || event.isShiftKeyDown) {
                                    model.probing.clearSelection()
                                    if (multipleSelectionEnabled) {
                                        if (!v.rubberBand.isActive) {
                                            // Uses the point saved in mousePressed. That point is
                                            // set only when the view had a model at press time.
                                            v.startRubberBand(pressedPoint!!.x.toInt(), pressedPoint!!.y.toInt())
                                        }
                                        v.stretchRubberBand(event.x, event.y)
                                        val rect = v.rubberBandScreen
                                        if (rect != null) {
                                            val toSelect: List<Row> = v.getRows(rect)
                                            // Without the multiple-selection key, the selection is
                                            // replaced by the rows inside the band at each step,
                                            // so shrinking the band deselects rows.
                                            if (event.isMultipleSelectionKey) {
                                                addToSelection(toSelect)
                                            } else {
                                                model.selection.setSelectedIterable(toSelect)
                                            }
                                            selectOnRelease = null
                                        }
                                    }
                                } else {
                                    // On a plain drag, an unselected row under the cursor replaces
                                    // the selection, so the selection follows the cursor. A row
                                    // that is already selected is deferred to release. With the
                                    // menu shortcut key, every row passed over is added, so the
                                    // rows build up.
                                    val observation = v.getClosestRow(event.x, event.y)
                                    model.probing.setSelected(observation)
                                    selectOnRelease = null
                                    val isAlreadySelected = model.selection.isSelected(observation)
                                    if (!isAlreadySelected && !event.isMenuShortcutKeyDown) {
                                        model.selection.clearSelection()
                                    }
                                    if (event.isMenuShortcutKeyDown) {
                                        if (multipleSelectionEnabled) {
                                            observation?.let { addToSelection(it) }
                                        } else {
                                            setSelection(observation)
                                        }
                                    } else {
                                        if (isAlreadySelected) {
                                            selectOnRelease = observation
                                        } else {
                                            if (multipleSelectionEnabled) {
                                                observation?.let { addToSelection(it) }
                                            } else {
                                                setSelection(observation)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Updated in every mode, so zoom and pan deltas are measured between
                    // consecutive drag events and not from the press point.
                    last = event
                }
            }
        }

        /**
         * Moves the probe to the row closest to the cursor and shows its tooltip at the cursor
         * position.
         */
        override fun mouseMoved(event: MouseEvent) {
            view?.let { v ->
                v.model?.let {
                    val closest = v.getClosestRow(event.x, event.y)
                    it.probing.setSelected(closest)
                    v.showTooltip(closest, Point(event.x, event.y))
                }
            }
        }

        /**
         * The wheel rotation divided by 500 is the zoom amount. One notch of +1 gives 0.002, which
         * widens the view by 0.2% around the cursor's world point.
         */
        override fun mouseWheelMoved(event: MouseWheelEvent) {
            view?.let { v ->
                val controller = this@AbstractDradaRexController
                val amount = event.wheelRotation
                controller.zoom(
                        amount / 500.0,
                        v.screenTransform.x.screenToWorld(event.x.toDouble()),
                        v.screenTransform.y.screenToWorld(event.y.toDouble())
                )
            }
        }

        private fun removeFromSelection(observation: Row?) {
            view?.model?.selection?.setSelectedState(observation, false)
        }

        /**
         * A null row clears the selection; any other row is passed to setSelectedElements.
         */
        private fun setSelection(observation: Row?) {
            if (observation != null) {
                view?.model?.selection?.setSelectedElements(observation)
            } else {
                view?.model?.selection?.clearSelection()
            }
        }

        /**
         * Marks one row selected, leaving the other selected rows as they are.
         */
        private fun addToSelection(observation: Row) {
            view?.model?.selection?.setSelectedState(observation, true)
        }

        /**
         * Marks every row in the list selected, in one call, leaving rows outside the list as they
         * are.
         */
        private fun addToSelection(newSelection: List<Row>) {
            view?.model?.selection?.setSelectedIterableState(newSelection, true)
        }
    }

    /**
     * Goes through the view setter so that the listeners are registered on the initial view.
     */
    init {
        this.view = view
    }
}
