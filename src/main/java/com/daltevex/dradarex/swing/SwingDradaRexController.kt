/*
 * Turns Swing mouse and key events on a DradaRexView's native component into hover probing,
 * selection, zooming and panning on the view and its model. Assigning `view` moves the key
 * listener and the single combined mouse listener from the old component to the new one, and the
 * constructor does this once through that setter. Holding S, Z, P or space switches the drag mode
 * until a key is released. Drags then select rows or a rubber band, zoom around the pointer, or
 * pan, and wheel turns zoom too. Zoom and pan build a new viewport from the view's range models,
 * clamp it to the world extent and pass it to `view.zoom`.
 */
package com.daltevex.dradarex.swing

import com.dradarex.DradaRexController
import com.dradarex.DradaRexView
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import java.awt.geom.Rectangle2D
import javax.swing.SwingUtilities
import org.mkui.swing.SwingHelper

/**
 * Listeners are registered in init blocks, so a controller is active on the given view as soon as
 * it is constructed.
 */
class SwingDradaRexController<R, C>(view: DradaRexView<R, C>) : DradaRexController<R, C> {
    /**
     * Drag behaviour read by mouseDragged; only the key listener changes it, and only while a mode
     * key is held.
     */
    private var mode = Mode.Selection

    private val mouseListener = DefaultMouseListener()

    /**
     * Fixed at true, so drag and release add rows through addToSelection rather than replacing the
     * selection through setSelection.
     */
    private val multipleSelectionEnabled = true
    /**
     * When false, a popup-trigger release leaves the selection unchanged.
     */
    private var selectOnPopupTrigger = false
    private var improvedBorderZooming = false

    /**
     * Listeners are detached from the old component before the new one is attached, so a component
     * left behind stops driving this controller; assigning null only detaches.
     */
    override var view: DradaRexView<R, C>? = null
        set(view) {
        val oldView = field
        if (oldView != null) {
            oldView.nativeComponent.removeKeyListener(keyListener)
            oldView.nativeComponent.removeMouseListener(mouseListener)
            oldView.nativeComponent.removeMouseMotionListener(mouseListener)
            oldView.nativeComponent.removeMouseWheelListener(mouseListener)
        }

        field = view
        if (view != null) {
            // The component must be focusable for the key listener to receive mode keys;
            // mouseEntered and mousePressed request focus on it.
            view.nativeComponent.isFocusable = true
            view.nativeComponent.addKeyListener(keyListener)
            view.nativeComponent.addMouseListener(mouseListener)
            view.nativeComponent.addMouseMotionListener(mouseListener)
            view.nativeComponent.addMouseWheelListener(mouseListener)
        }
    }

    enum class Mode {
        Selection, Zooming, Panning
    }

    /**
     * One instance is registered as all three mouse listener types, so its fields carry state from
     * press through drags to release.
     */
    private inner class DefaultMouseListener : MouseListener, MouseMotionListener, MouseWheelListener {
        /**
         * Previous drag position; null after a release, so the first drag event only records the
         * point and deltas start with the second.
         */
        private var last: Point? = null
        /**
         * Row the selection is reduced to on left release; set only when dragging over an already
         * selected row without the menu shortcut key.
         */
        private var selectOnRelease: R? = null
        private var zoomOnRelease: Point? = null

        private var zoomingPoint: Point? = null

        /**
         * Anchor corner for the rubber band, recorded on every press.
         */
        private var pressedPoint: Point? = null

        /**
         * Taking focus on entry lets mode keys work without a click; probing follows the closest
         * row, which may be null.
         */
        override fun mouseEntered(e: MouseEvent) {
            val view = view
            if (view != null) {
                view.nativeComponent.requestFocusInWindow()
                val model = view.model
                if (model != null) {
                    val point = e.point
                    model.probing.setSelected(view.getClosestRow(point.x, point.y))
                }
            }
        }

        /**
         * Clears probing so no hover highlight stays after the pointer leaves.
         */
        override fun mouseExited(e: MouseEvent) {
            val view = view
            if (view != null) {
                val model = view.model
                if (model != null) {
                    model.probing.clearSelection()
                }
            }
        }

        /**
         * A plain press replaces the selection with the closest row, for example rows A and B
         * selected, press on A gives count 2, so the selection becomes A alone; pressing on the
         * sole selected row returns early. With the multiple-selection key the row is toggled, and
         * a press on empty space clears the selection.
         */
        override fun mousePressed(e: MouseEvent) {
            val view = view
            if (view == null) return

            // Recorded before the model check so the rubber band anchor exists for any following
            // drag.
            pressedPoint = e.point

            // issue request focus, when user presses mouse on DradaRexView
            view.nativeComponent.requestFocus()

            val model = view.model ?: return
            val bestrow = view.getClosestRow(e.x, e.y)
            if (bestrow != null) {
                val isCtrlPressed = SwingHelper.isMultipleSelectionKey(e)
                if (!isCtrlPressed) {
                    if (model.selection.isSelected(bestrow)) {
                        if (model.selection.selectedCount <= 1) {
                            // selection is already up to date
                            return
                        }
                    }
                    model.selection.clearSelection()
                    model.selection.setSelectedElement(bestrow)

                    // Records whether the row actually became selected.
                    view.isSelectionMode = model.selection.isSelected(bestrow)
                } else {
                    // isSelectionMode records whether this toggle adds or removes the row.
                    view.isSelectionMode = !model.selection.isSelected(bestrow)
                    if (view.isSelectionMode) {
                        model.selection.setSelectedState(bestrow, true)
                    } else {
                        model.selection.setSelectedState(bestrow, false)
                    }
                }
            } else {
                model.selection.clearSelection()
            }
        }

        /**
         * These helpers assert view and model with !!, so they throw if either has been cleared.
         */
        private fun removeFromSelection(observation: R) {
            val view = view!!
            val model = view.model!!
            model.selection.setSelectedState(observation, false)
        }

        /**
         * A non-null row becomes the only selected element; null clears the selection.
         */
        private fun setSelection(observation: R?) {
            if (observation != null) {
                val view = view!!
                val model = view.model!!
                model.selection.setSelectedElements(observation)
            } else {
                val view = view!!
                val model = view.model!!
                model.selection.clearSelection()
            }
        }

        private fun addToSelection(observation: R) {
            val view = view!!
            val model = view.model!!
            model.selection.setSelectedState(observation, true)
        }

        /**
         * Used by the rubber band with Ctrl to add every row inside the band at once.
         */
        private fun addToSelection(newSelection: List<R>) {
            val view = view!!
            val model = view.model!!
            model.selection.setSelectedIterableState(newSelection, true)
        }

        /**
         * Clicks need no handling; selection changes on press, drag and release.
         */
        override fun mouseClicked(e: MouseEvent) {

        }

        /**
         * A left release after dragging over a selected row reduces the selection to that row; any
         * non-popup release ends the rubber band, and every release resets `last`.
         */
        override fun mouseReleased(e: MouseEvent) {
            val view = view
            if (view != null) {
                if (!e.isPopupTrigger) {
                    if (selectOnRelease != null && SwingUtilities.isLeftMouseButton(e)) {
                        val model = view.model!!

                        // Clearing first and then adding leaves exactly selectOnRelease selected.
                        model.selection.clearSelection()

                        if (multipleSelectionEnabled) {
                            addToSelection(selectOnRelease!!)
                        } else {
                            setSelection(selectOnRelease)
                        }
                        selectOnRelease = null
                    }

                    if (zoomOnRelease != null) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                        }
                        zoomOnRelease = null
                    }

                    // Ends the rubber band whether or not one was started during the drag.
                    view.stopRubberBand()
                }
                // popup trigger
                else {
                    // On popup trigger the row under the pointer becomes the selection, or nothing
                    // if no row is close.
                    if (selectOnPopupTrigger) {
                        val node = view.getClosestRow(e.point.x, e.point.y)
                        setSelection(node)
                    }
                }
                last = null
            }
        }

        /**
         * Each drag event after the first acts by mode; `last` is updated at the end of every
         * event so the next one measures from here.
         */
        override fun mouseDragged(e: MouseEvent) {
            val view = view
            if (view != null) {
                val model = view.model
                if (model != null) {
                    val point = e.point
                    if (last != null) {
                        when (mode) {
                            // Plain left drag selects the row under the pointer; Alt or Shift drag
                            // draws a rubber band instead.
                            Mode.Selection -> if (SwingUtilities.isLeftMouseButton(e)) {
                                if (!(e.isAltDown) && !(e.isShiftDown)) {
                                    val observation = view.getClosestRow(point.x, point.y)
                                    model.probing.setSelected(observation)
                                    selectOnRelease = null

                                    // remove the selection from the data while mouse dragging
                                    // the selection will be set again in MouseListener.mouseReleased()
                                    val isAlreadySelected = model.selection != null && model.selection.isSelected(observation)
                                    // selected element will be set to null, if user doesn't press menuShortcutKey or already selected element
                                    if (!isAlreadySelected && !SwingHelper.isMenuShortcutKeyDown(e)) {
                                        // A plain drag onto an unselected row starts a fresh
                                        // selection from that row.
                                        model.selection.clearSelection()
                                    }
                                    // set new selection or add element to already selected items
                                    if (SwingHelper.isMenuShortcutKeyDown(e)) {
                                        // add element to already selected items
                                        if (multipleSelectionEnabled) {
                                            observation?.let { addToSelection(it) }
                                        } else {
                                            setSelection(observation)
                                        }
                                        // since 'selectedOnRelease' has not been set
                                        // nothing will be removed from the selection on 'mouseReleased'
                                        // item :('observation') has already been added to selection
                                    } else {
                                        // item was already selected before
                                        // the selection will be reduced to this item on 'mouseReleased'
                                        if (isAlreadySelected) {
                                            // Keeps the current multi-selection during the drag
                                            // and defers reducing it to this row until release.
                                            selectOnRelease = observation
                                        }
                                        // set new selected element
                                        else {
                                            if (multipleSelectionEnabled) {
                                                observation?.let { addToSelection(it) }
                                            } else {
                                                setSelection(observation)
                                            }
                                        }
                                    }
                                } else {
                                    // when user drag the mouse shoud the selection
                                    // removed from selection manager
                                    model.probing.clearSelection()

                                    // Rubber band selection is skipped entirely when multiple
                                    // selection is off.
                                    if (multipleSelectionEnabled) {
                                        // first call to 'stretchRubberBand will create move band dimension
                                        // check rubberDimension needed in the case when user press mouse outside
                                        // a chart part. For example user press mouse over the outside
                                        // state label
                                        if (!view.rubberBand.isActive) {
                                            // pressedPoint comes from mousePressed, which precedes
                                            // any drag.
                                            view.startRubberBand(pressedPoint!!.x, pressedPoint!!.y)
                                        }
                                        view.stretchRubberBand(e.point.x, e.point.y)

                                        // The band's screen rectangle is copied into the mkui
                                        // rectangle type that getRows takes.
                                        val rect = view.rubberBandScreen
                                        if (rect != null) {
                                            val toSelect = view.getRows(org.mkui.geom.Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height))

                                            // Without Ctrl the selection is replaced by the rows
                                            // in the current band on every event, so shrinking the
                                            // band drops rows; with Ctrl rows are only added.
                                            if (e.isControlDown) {
                                                addToSelection(toSelect)
                                            } else {
                                                model.selection.setSelectedIterable(toSelect)
                                            }
                                            // Clears any deferred reduction so release keeps the
                                            // band's rows.
                                            selectOnRelease = null // no removing from selection
                                        }
                                    }
                                }
                            }
                            // Middle-drag zooms around the pointer's world position; amount is
                            // vertical movement over 100, so dragging down 20 pixels gives 0.2 and
                            // enlarges the extent by 20 percent, while dragging up shrinks it.
                            Mode.Zooming ->
                                if (SwingUtilities.isMiddleMouseButton(e)) {
                                    val p = e.point
                                    zoom((e.point.y - last!!.y) / 100.0, view.screenTransform.x.screenToWorld(p.x), view.screenTransform.y.screenToWorld(p.y))
                                    zoomOnRelease = null
                                }
                            // Left-drag pans by the world distance between the previous and
                            // current pointer positions, so the content follows the pointer.
                            Mode.Panning ->
                                if (SwingUtilities.isLeftMouseButton(e)) {
                                    val viewport = getViewport()
                                    val world = getWorld()

                                    val xDiff = view.screenTransform.x.screenToWorld(last!!.x) - view.screenTransform.x.screenToWorld(e.point.x)
                                    var xMin = viewport.minX + xDiff
                                    var xMax = viewport.maxX + xDiff
                                    val yDiff = view.screenTransform.y.screenToWorld(last!!.y) - view.screenTransform.y.screenToWorld(e.point.y)
                                    var yMin = viewport.minY + yDiff
                                    var yMax = viewport.maxY + yDiff

                                    // Edges are handled by shifting the window back inside the
                                    // world, not shrinking it: world 0..100, viewport 10..40 and
                                    // xDiff -15 give -5..25, shifted to 0..30.
                                    if (xMin < world.minX) {
                                        xMax += world.minX - xMin
                                        xMin = world.minX
                                    }
                                    if (xMax > world.maxX) {
                                        xMin -= xMax - world.maxX
                                        xMax = world.maxX
                                    }
                                    // These clamps only trim when the viewport is wider than the
                                    // world, after both shifts.
                                    xMin = Math.max(world.minX, xMin)
                                    xMax = Math.min(world.maxX, xMax)
                                    if (yMin < world.minY) {
                                        yMax += world.minY - yMin
                                        yMin = world.minY
                                    }
                                    if (yMax > world.maxY) {
                                        yMin -= yMax - world.maxY
                                        yMax = world.maxY
                                    }
                                    yMin = Math.max(world.minY, yMin)
                                    yMax = Math.min(world.maxY, yMax)

                                    // A collapsed or inverted rectangle is never passed to the
                                    // view.
                                    if (xMin < xMax && yMin < yMax) {
                                        view.zoom(false, xMin, xMax, yMin, yMax)
                                    }
                                }
                        }
                    }

                    // Stored even on the first drag event, which only primes the delta.
                    last = e.point
                }
            }
        }

        /**
         * Asserts that a view is attached and updates probing to the row under the pointer, or
         * null.
         */
        override fun mouseMoved(event: MouseEvent) {
            val view = view!!
            val model = view.model ?: return
            val closest = view.getClosestRow(event.x, event.y)
            model.probing.setSelected(closest)
        }

        /**
         * Wheel zoom is centred at the pointer; one notch down (rotation 1) gives amount 0.05 and
         * a 5 percent larger extent, one notch up a 5 percent smaller one.
         */
        override fun mouseWheelMoved(e: MouseWheelEvent) {
            val view = view
            if (view != null) {
                val amount = e.wheelRotation
                val p = e.point
                zoom(amount / 20.0, view.screenTransform.x.screenToWorld(p.x), view.screenTransform.y.screenToWorld(p.y))
            }
        }
    }

    /**
     * Assigned in an init block placed before the one that sets `view`, because initializers run
     * in order and the setter registers this listener.
     */
    private val keyListener: KeyListener

    init {
        keyListener = object : KeyAdapter() {
            // Remembers the mode from before the first mode key; later mode keys while one is held
            // do not overwrite it, so holding Z then space goes Selection, Zooming, Panning and
            // any release returns to Selection.
            var oldMode: Mode? = null

            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_S) {
                    if (oldMode == null) {
                        oldMode = mode
                    }
                    mode = Mode.Selection
                }
                if (e.keyCode == KeyEvent.VK_Z) {
                    if (oldMode == null) {
                        oldMode = mode
                    }
                    mode = Mode.Zooming
                }
                if (e.keyCode == KeyEvent.VK_P || e.keyCode == KeyEvent.VK_SPACE) {
                    if (oldMode == null) {
                        oldMode = mode
                    }
                    mode = Mode.Panning
                }
            }

            // Any key release, even of an unrelated key, restores the remembered mode.
            override fun keyReleased(e: KeyEvent) {
                if (oldMode != null) {
                    mode = oldMode!!
                    oldMode = null
                }
            }
        }
    }

    /**
     * Runs after keyListener and mouseListener exist, so the setter registers real listeners.
     */
    init {
        this.view = view
    }

    /**
     * Scales x and y independently by the same amount around the given centre, each capped by its
     * range model's maximumExtent and clamped to the world, and applies the result only if both
     * spans stay positive.
     */
    private fun zoom(amount: Double, xCenter: Double, yCenter: Double) {
        val currentViewport = getViewport()
        val currentWorld = getWorld()

        var xMin: Double
        var xMax: Double
        var yMin: Double
        var yMax: Double
        val view = view!!

        run {
            val xRange = Range(amount, xCenter, currentViewport.minX, currentViewport.width,
                    currentWorld.minX, currentWorld.maxX, view.xRangeModel.maximumExtent).invoke()
            xMin = xRange.min
            xMax = xRange.max
        }

        run {
            val yRange = Range(amount, yCenter, currentViewport.minY, currentViewport.height,
                    currentWorld.minY, currentWorld.maxY, view.yRangeModel.maximumExtent).invoke()
            yMin = yRange.min
            yMax = yRange.max
        }

        if (xMin < xMax && yMin < yMax) {
            view.zoom(false, xMin, xMax, yMin, yMax)
        }
    }

    /**
     * Computes one axis of a zoomed range. Example: start 20, extent 40 (20..60), centre 30,
     * amount 0.5 gives newRange 60, min 30-60*(10/40)=15, max 30+60*(30/40)=75, so the centre
     * keeps its relative position; with a world of 0..70 the overflow shifts it to 10..70.
     */
    private inner class Range(private val _amount: Double, private val _center: Double?, private val _start: Double, private val _extent: Double, private val _minRange: Double, private val _maxRange: Double, private val _maxExtent: Double) {
        var min: Double = 0.0
            private set
        var max: Double = 0.0
            private set

        /**
         * Fills min and max and returns this so callers can read them directly.
         */
        operator fun invoke(): Range {
            val range = _extent
            val newRange = Math.min(_maxExtent, range + range * _amount)
            if (_center != null) {
                min = _center - newRange * ((_center - _start) / range)
                max = _center + newRange * ((_start + _extent - _center) / range)
            } else {
                // Without a centre the range grows or shrinks from its start.
                min = _start
                max = _start + newRange
            }

            if (min < _minRange) {
                max += _minRange - min
                min = _minRange
            }

            if (max > _maxRange) {
                min -= max - _maxRange
                max = _maxRange
            }

            // Trims only when the new range is wider than the world after the shifts above.
            min = Math.max(_minRange, min)
            max = Math.min(_maxRange, max)

            return this
        }
    }

    /**
     * Returns the current viewport rectangle of the projecion.
     */
    fun getViewport(): Rectangle2D {
        // Spans from each range model's start to start plus extent.
        val r = Rectangle2D.Double()
        val view = view!!
        r.setFrameFromDiagonal(view.xRangeModel.start, view.yRangeModel.start, view.xRangeModel.start + view.xRangeModel.extent, view.yRangeModel.start + view.yRangeModel.extent)
        return r
    }

    /**
     * Returns the extent of the world.
     */
    fun getWorld(): Rectangle2D {
        // Spans each range model from minimum to maximum; pan and zoom clamp the viewport to this
        // rectangle.
        val r = Rectangle2D.Double()
        val view = view!!
        r.setFrameFromDiagonal(view.xRangeModel.minimum, view.yRangeModel.minimum, view.xRangeModel.maximum, view.yRangeModel.maximum)
        return r
    }
}
