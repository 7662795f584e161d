/*
 * Renders rows of a DradaRexModel as points or shapes on a map canvas. The x axis is longitude and
 * the y axis is latitude mapped through spherical Mercator (lat2y). The view also answers
 * hit-testing and rubber-band queries in screen space. Assigning a model clears the shape cache,
 * rebuilds the stack of canvas layers, registers a change listener and resets both axis ranges
 * from the model's axis models. Each layer reads rows from one of the model's visual layers and
 * converts geometries on demand through getShape or getPoint, with screen-space shapes kept in a
 * per-row cache that is cleared whenever the screen transform or the model changes; subclasses
 * supply scheduleUpdate and repaint.
 */
package com.dradarex

import com.daltevex.common.concurrent.ExecutorService
import com.daltevex.common.crossplatform.CPHelper
import com.daltevex.common.interval.MutableBoundedInterval
import com.daltevex.common.interval.SimpleBoundedInterval
import com.daltevex.common.properties.EnumProperties
import com.daltevex.common.properties.MutableProperties
import com.daltevex.common.properties.MutableProperty
import com.daltevex.common.selection.MutableSingleSelection
import com.daltevex.common.selection.SimpleSingleSelection
import com.daltevex.common.selection.SingleSelection
import com.daltevex.common.selection.SingleSelectionEvent
import com.daltevex.common.selection.SingleSelectionListener
import com.daltevex.common.timer.CPTimerListener
import com.daltevex.common.transform.RangesScreenTransformCoordinator
import com.daltevex.common.transform.ScreenTransformEvent
import com.daltevex.common.transform.ScreenTransformListener
import com.dradarex.DradaRexView.PropertyType
import com.dradarex.DradaRexView.TileEffect
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.properties.Delegates
import org.locationtech.jts.algorithm.Angle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateXY
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.legacy.Math.log
import org.locationtech.jts.legacy.Math.max
import org.locationtech.jts.legacy.Math.min
import org.locationtech.jts.legacy.Math.pow
import org.locationtech.jts.legacy.Math.round
import org.mkui.canvas.CPCanvas
import org.mkui.canvas.CanvasListener
import org.mkui.canvas.KeyListener
import org.mkui.canvas.MouseListener
import org.mkui.canvas.MouseMotionListener
import org.mkui.canvas.MouseWheelListener
import org.mkui.canvas.PaletteProvider
import org.mkui.canvas.Rendering
import org.mkui.color.MkColorFactory
import org.mkui.color.colorOf
import org.mkui.geom.Point
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle
import org.mkui.geom.Rectangle2D
import org.mkui.geom.Shape
import org.mkui.graphics.AbstractIDrawing
import org.mkui.graphics.IGraphics
import org.mkui.graphics.colortheme.ColorTheme
import org.mkui.graphics.colortheme.LightColorTheme
import org.mkui.graphics.pressure.LinearPressure
import org.mkui.tooltip.Tooltip
import org.mkui.transform.MutableTwoDScreenTransform
import org.mkui.transform.SimpleTwoDScreenTransform
import org.mkui.visual.VisualLayer
import org.mkui.visual.IntList
import org.mkui.visual.VisualListener

/**
 * Map view.
 */
public abstract class AbstractDradaRexView<Row, Column> : DradaRexView<Row, Column> {
    /**
     * The old model's listener is removed before the field is replaced, while `model` still reads
     * the old value. The layers are rebuilt before the new listener is added, and the axes are
     * reset after.
     */
    override var model: DradaRexModel<Row, Column>? = null
        set(value) {
            // Must run before the field changes, because afterwards the old model can no longer be
            // reached to unregister from.
            model?.removeDradaRexListener(listener)
            field = value
            // Cached shapes were computed from the old model's geometries, so they are dropped
            // before any layer can draw.
            cache.clear()
            // Does nothing when the new value is null, so in that case the layers built for the
            // previous model stay on the canvas.
            createOverplots()
            model?.addDradaRexListener(listener)
            // Axis resets do nothing when the model or its axis model is null; the ranges then
            // keep their current values.
            resetXAxis()
            resetYAxis()
            timer.restart()
        }

    protected var canvas = CPCanvas()
    /**
     * Model assignment and every transform change restart this timer, and its callback is the only
     * place in this class that refreshes the canvas.
     */
    protected val timer = CPHelper.getInstance().createTimer("DradaRexResizer", 40, true, object : CPTimerListener {
        override fun timerTriggered() {
            // Skips the refresh while the canvas has no area yet, for example while width or
            // height is still 0.
            if (canvas.width > 0 && canvas.height > 0) {
                canvas.refresh()
            }
        }
    })

    /**
     * Holds the rubber band in world coordinates (longitude, Mercator y); rubberBandScreen
     * converts it to pixels for drawing.
     */
    override val rubberBand: MutableSingleSelection<Rectangle2D> = SimpleSingleSelection()
    private val rubberbandDrawing = RubberbandDrawing(rubberBand)

    override var isSelectionMode = true

    /**
     * Non-null exactly while the aspect ratio is maintained, and isMaintainAspectRatio reads its
     * state from this field.
     */
    private var rangesScreenTransformCoordinator: RangesScreenTransformCoordinator? = null

    /**
     * Core properties of the view.
     */
    protected val properties: MutableProperties<PropertyType> = EnumProperties(PropertyType.values())

    /**
     * Starts at the full longitude span: value -180 with extent 360, bounded by -180 and 180.
     * resetXAxis later replaces these from the model's x axis.
     */
    final override val xRangeModel: MutableBoundedInterval = SimpleBoundedInterval(-180.0, 360.0, -180.0, 180.0)
    /**
     * Works in Mercator y measured in degrees, not in latitude. At ±85.0511, the usual Web
     * Mercator cut-off, lat2y gives about ±180, so the initial y range spans about 360 units, like
     * the x range.
     */
    final override val yRangeModel: MutableBoundedInterval = run {
        val yMin = lat2y(-85.0511)
        val yMax = lat2y(85.0511)
        SimpleBoundedInterval(yMin, yMax - yMin, yMin, yMax)
    }

    /**
     * The world aspect ratio starts as x extent over y extent, about 360 / 360 = 1. resetYAxis
     * recomputes it whenever the y range is reset.
     */
    final override val screenTransform: MutableTwoDScreenTransform = SimpleTwoDScreenTransform(
        xRangeModel, yRangeModel, 0, 0, xRangeModel.extent / yRangeModel.extent
    )

    private val resolution = .1
    /**
     * Holds screen-space shapes per row, so any change of the transform, the model or its
     * geo-referencing invalidates every entry.
     * Null results are cached too, so rows without a geometry are not converted again.
     */
    private val cache = mutableMapOf<Row, Shape?>()

    init {
        // Every pan or zoom moves all screen-space shapes, so the whole cache is invalidated
        // rather than single rows.
        screenTransform.addScreenTransformListener(object : ScreenTransformListener {
            override fun transformChanged(event: ScreenTransformEvent) {
                cache.clear()
                timer.restart()
            }
        })
        canvas.addCanvasListener(object : CanvasListener {
            // Keeps the transform's screen size equal to the canvas size, so worldToScreen maps
            // onto the canvas pixels.
            override fun sizeChange(width: Int, height: Int) {
                screenTransform.setScreenSize(width, height)
            }
        })
        // Goes through the setter, which creates the range coordinator and tells the transform to
        // keep the aspect ratio.
        apply { isMaintainAspectRatio = true }
    }

    /**
     * Optimize for affine transforms.
     */
    private var optimizeAffine = false

    /**
     * Turning it off detaches the coordinator from both ranges with setRanges(null, null) before
     * dropping it. Setting the value it already has skips both branches and only repeats the call
     * on the transform.
     */
    override var isMaintainAspectRatio: Boolean
        get() = rangesScreenTransformCoordinator != null
        set(maintainAspectRatio) {
            if (maintainAspectRatio && rangesScreenTransformCoordinator == null) {
                rangesScreenTransformCoordinator = RangesScreenTransformCoordinator(xRangeModel, yRangeModel)
            } else if (!maintainAspectRatio && rangesScreenTransformCoordinator != null) {
                rangesScreenTransformCoordinator!!.setRanges(null, null)
                rangesScreenTransformCoordinator = null
            }

            screenTransform.setMaintainAspectRatio(maintainAspectRatio)
        }

    /**
     * Every assignment repaints, even when the same factory is assigned again. The factory
     * receives the model, the row and the anchor point in screen pixels, and it may return null
     * for no tooltip.
     */
    override var tooltipFactory: ((DradaRexModel<Row, Column>, Row, Point) -> Tooltip<Row>?)? by Delegates.observable(null) { _, _, _ ->
        repaint()
    }

    /**
     * Resolves an anchor in three steps: the given location, else the centre of the row's cached
     * screen-shape bounds, else no tooltip. For shape bounds (100, 40, 50, 20) the anchor is (125,
     * 50). The model must be set, since both getShape and the factory call use model!!.
     */
    override fun showTooltip(row: Row?, location: Point?) {
        if (row == null) {
            hideTooltip()
        } else {
            var location = location
            if (location == null) {
                val shape = getShape(row)
                if (shape != null) {
                    val bb = shape.bounds
                    location = Point(bb.centerX.toInt(), bb.centerY.toInt())
                }
            }
            if (location == null) {
                hideTooltip()
            } else {
                // Copied into a local so that the smart cast to non-null holds for the call.
                val tooltipFactory = tooltipFactory
                val tooltip = if (tooltipFactory != null) tooltipFactory(model!!, row, location) else null
                // Assigning through the observable delegate repaints, so a null result also clears
                // a tooltip that is showing.
                this.tooltip = tooltip
            }
        }
    }

    override fun hideTooltip() {
        tooltip = null
    }

    /**
     * The tooltip layer is active only while this is non-null, and it uses the tooltip's
     * desiredLocation as the placement anchor.
     */
    override var tooltip: Tooltip<Row>? by Delegates.observable(null) { _, _, _ ->
        repaint()
    }

    /**
     * The animate flag has no effect here. Arguments are world coordinates, with y already in
     * Mercator units. The extent is x2 - x1, so the lower bound comes first: x1 = -10 and x2 = 30
     * give value -10 with extent 40.
     */
    override fun zoom(animate: Boolean, x1: Double, x2: Double, y1: Double, y2: Double) {
        xRangeModel.setValue(x1, x2 - x1)
        yRangeModel.setValue(y1, y2 - y1)
    }

    /**
     * Bounds are set before the value so that the full-range value fits the new bounds; the
     * visible range then shows the whole axis.
     */
    fun resetXAxis() {
        model?.xAxisModel?.apply {
            xRangeModel.setMinMax(minimum, maximum)
            xRangeModel.setValue(minimum, maximum - minimum)
        }
    }

    /**
     * The y axis model holds latitudes, so both ends go through lat2y first. For -85.0511..85.0511
     * this gives about -180..180, and with a full 360-wide x range the world aspect ratio is about
     * 1.
     */
    fun resetYAxis() {
        model?.yAxisModel?.apply {
            val yMin = lat2y(minimum)
            val yMax = lat2y(maximum)
            yRangeModel.setMinMax(yMin, yMax)
            yRangeModel.setValue(yMin, yMax - yMin)
            // Uses the x extent that is already set, so wherever both resets run, resetXAxis is
            // called first.
            screenTransform.setWorldAspectRatio(xRangeModel.extent / yRangeModel.extent)
        }
    }

    /**
     * Model changes may alter geometries and axis bounds, so the cache and both ranges are rebuilt
     * before the subclass schedules its update.
     */
    private val listener = object : DradaRexListener {
        override fun dradaRexChanged() {
            cache.clear()
            resetXAxis()
            resetYAxis()
            scheduleUpdate()
        }
    }

    protected abstract fun scheduleUpdate()
    protected abstract fun repaint()

    /**
     * Works in two passes in screen pixels. First, the first visible row whose shape contains the
     * point wins with distance 0. Otherwise the row whose geometry centroid is nearest by
     * Euclidean distance wins. Rows without a geometry are skipped, and null is returned only when
     * no visible row has one.
     */
    override fun getClosestRow(x: Int, y: Int): Row? {
        var bestdistance = Double.MAX_VALUE
        var bestrow: Row? = null
        val visible = model!!.visual.active
        if (optimizeAffine && screenTransform.isAffine) {
            val x = screenTransform.xScreenToWorld(x)
            val y = y2lat(screenTransform.yScreenToWorld(y))
            for (row in visible) {
                val p = model!!.getGeometry(row)
                if (p != null) {
                    val g = geometryFactory.createPoint(CoordinateXY(x, y))
                    if (p.contains(g)) {
                        bestdistance = 0.0
                        bestrow = row
                        break
                    }
                }
            }
        } else {
            // Uses the cached screen shapes, so the test point stays in pixel coordinates.
            for (row in visible) {
                val p = getShape(row)
                if (p != null && p.contains(Point2D.Double(x.toDouble(), y.toDouble()))) {
                    bestdistance = 0.0
                    bestrow = row
                    break
                }
            }
        }

        // Reached only when no shape contained the point; a hit leaves bestdistance at 0, which
        // skips this scan.
        if (bestdistance > 0) {
            for (row in visible) {
                val p = getPoint(row)
                if (p != null) {
                    // A centroid at (10, 20) and a click at (13, 24) give a distance of 5.
                    val distance = Point2D.distance(p.x, p.y, x.toDouble(), y.toDouble())
                    if (distance < bestdistance) {
                        bestdistance = distance
                        bestrow = row
                    }
                }
            }
        }

        return bestrow
    }

    /**
     * Compares the rectangle against cached screen-space shapes, so it has to be in pixel
     * coordinates. It may be null only when no visible row has a shape, since it is dereferenced
     * with !!. The result keeps the iteration order of the active visual layer.
     */
    override fun getRows(rect: Rectangle2D?): MutableList<Row> {
        val visible = model!!.visual.active
        val list = mutableListOf<Row>()
        for (row in visible) {
            val p = getShape(row)
            if (p != null) {
                // Plain rectangles use the local intersects, which treats an empty query rectangle
                // as hitting nothing.
                if (p is Rectangle2D) {
                    if (intersects(p, rect!!.x, rect.y, rect.width, rect.height)) {
                        list.add(row)
                    }
                } else {
                    if (p.intersects(rect!!)) {
                        list.add(row)
                    }
                }
            }
        }
        return list
    }

    /**
     * Uses strict comparisons, so rectangles that only touch do not intersect: s = (0, 0, 10, 10)
     * with x = 10 gives 10 < 10, which is false. A width or height of 0 or less returns false at
     * once.
     */
    private fun intersects(s: Rectangle2D, x: Double, y: Double, w: Double, h: Double): Boolean {
        if (w <= 0 || h <= 0) {
            return false
        }
        val x0 = s.x
        val y0 = s.y
        return (x + w > x0
                && y + h > y0
                && x < x0 + s.width
                && y < y0 + s.height)
    }

    /**
     * Anchors a zero-size rectangle at the world position under the pointer, and stretchRubberBand
     * grows it from this corner.
     */
    override fun startRubberBand(x: Int, y: Int) {
        val x = screenTransform.x.screenToWorld(x)
        val y = screenTransform.y.screenToWorld(y)
        rubberBand.selected = Rectangle2D.Double(x, y, 0.0, 0.0)
    }

    /**
     * Ignored when no rubber band is active. Width and height turn negative when dragging left of
     * or above the anchor: anchor x 10 and pointer x 4 give width -6. rubberBandScreen normalizes
     * this.
     */
    override fun stretchRubberBand(x: Int, y: Int) {
        if (rubberBand.isActive) {
            val x = screenTransform.x.screenToWorld(x)
            val y = screenTransform.y.screenToWorld(y)
            val r = rubberBand.selected as Rectangle2D
            rubberBand.selected = Rectangle2D.Double(r.x, r.y, x - r.x, y - r.y)
        }
    }

    /**
     * Clearing the selection reaches RubberbandDrawing through its selection listener, which asks
     * the canvas to redraw.
     */
    public override fun stopRubberBand() {
        rubberBand.clearSelection()
    }

    /**
     * Null while inactive; otherwise the world rectangle converted by worldToScreen, with its
     * edges rounded to whole pixels.
     */
    public override val rubberBandScreen: Rectangle2D?
        get() {
            return if (!rubberBand.isActive) {
                null
            } else rubberBand.selected?.let { worldToScreen(it).normalize() }
        }

    /**
     * Each edge is mapped and rounded on its own, and min and max choose the corners, so a flipped
     * y axis or a negative width still yields a positive size. If minY maps to 300 and maxY to
     * 100, the result has y 100 and height 200.
     */
    fun worldToScreen(r: Rectangle2D): Rectangle {
        val x1 = round(screenTransform.x.worldToScreenPrecise(r.minX)).toInt()
        val x2 = round(screenTransform.x.worldToScreenPrecise(r.maxX)).toInt()
        val y1 = round(screenTransform.y.worldToScreenPrecise(r.minY)).toInt()
        val y2 = round(screenTransform.y.worldToScreenPrecise(r.maxY)).toInt()
        val x = min(x1, x2)
        val y = min(y1, y2)
        val width = max(x1, x2) - x
        val height = max(y1, y2) - y
        return Rectangle(x, y, width, height)
    }

    /**
     * Each replaceable property also replaces its entry in properties, which keeps the map and the
     * field on the same object.
     */
    override var showFiltered: MutableProperty<Boolean> = properties.createProperty(PropertyType.ShowFiltered, true)
        set(value) {
            field = value
            properties.replaceProperty(PropertyType.ShowFiltered, value)
        }

    override var antialiasing: MutableProperty<Boolean> = properties.createProperty(PropertyType.Antialiasing, true)
        set(value) {
            field = value
            properties.replaceProperty(PropertyType.Antialiasing, value)
        }

    override var rendering: MutableProperty<Rendering> = properties.createProperty(PropertyType.Rendering, Rendering.AlphaBlended)
        set(value) {
            field = value
            properties.replaceProperty(PropertyType.Rendering, value)
        }

    override val doubleBuffered: MutableProperty<Boolean> = properties.createProperty(PropertyType.DoubleBuffered, true)

    val drawTileGrid = properties.createProperty(PropertyType.DrawTileGrid, false)

    override val drawTiles: MutableProperty<Boolean> = properties.createProperty(PropertyType.DrawTiles, true)

    val tileEffect = properties.createProperty(PropertyType.TileEffect, TileEffect.None)

    val wrap = properties.createProperty(PropertyType.Wrap, false)
    override var colorTheme: MutableProperty<ColorTheme> = properties.createProperty(PropertyType.ColorTheme, LightColorTheme())
        set(value) {
            field = value
            // Reads back through the getter after the field is set, so the map receives the new
            // value.
            properties.replaceProperty(PropertyType.ColorTheme, colorTheme)
        }


    /**
     * Removes every canvas layer before adding new ones, so repeated model assignments do not
     * stack duplicate layers.
     */
    protected fun createOverplots() {
        if (model != null) {
            canvas.removeAllLayers()
            populateOverplots()
        }
    }

    /**
     * Adds layers in this order: filtered and visible densities, colour-mapped averaging,
     * colourings, multiple and single selection, probing, foreground points, rubber band and
     * tooltip. Point geometries use radius 2 for filtered rows, 4 for ordinary rows and 6 for
     * highlighted rows; other geometries use their cached shapes. The model must be non-null when
     * this runs.
     */
    protected open fun populateOverplots() {
        val filtered = object : AbstractVisualLayerIDrawing(model!!.visual.filtered) {
            override val isActive: Boolean
                get() = showFiltered.value && super.isActive

            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        val radius = 2.0
                        g!!.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        g!!.fillShape(shape)
                    }
                }
            }
        }

        val foreground = object : AbstractVisualLayerIDrawing(model!!.visual.visible) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        val radius = 4.0
                        g!!.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        g!!.fillShape(shape)
                    }
                }
            }
        }

        val pointColorMapping = object : AbstractVisualLayerIDrawing(model!!.visual.colorMapped) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                // Point rows need a colour from the mapping, because of color!!. Shape rows
                // without a mapped colour are filled in whatever colour was set last.
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        val color = model?.colorMapping?.getColor(row)
                        g!!.setColor(color!!)
                        val radius = 4.0
                        g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        model?.colorMapping?.getColor(row)?.let {
                            g!!.setColor(it)
                        }
                        g!!.fillShape(shape)
                    }
                }
            }
        }

        val pointColorings = object : AbstractVisualLayerIDrawing(model!!.visual.colored) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                // Follows the same rule as the colour-mapped layer, but takes its colours from the
                // model's coloring.
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        val color = model?.coloring?.getColor(row)
                        g!!.setColor(color!!)
                        val radius = 4.0
                        g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        model?.coloring?.getColor(row)?.let {
                            g!!.setColor(it)
                        }
                        g!!.fillShape(shape)
                    }
                }
            }
        }

        val selection = object : AbstractVisualLayerIDrawing(model!!.visual.singleSelected) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        g!!.setColor(colorTheme.value.selection)
                        val radius = 6.0
                        g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        g!!.setColor(colorTheme.value.selection)
                        // fillSelected must be set on the model. When it is true the selection
                        // colour fills the shape; otherwise only the outline is drawn.
                        if (model?.fillSelected?.value!!) {
                            g.fillShape(shape)
                        } else {
                            g.drawShape(shape)
                        }
                    }
                }
            }
        }

        // Draws like the single-selection layer, but over multipleSelected rows, and it is added
        // as a buffered layer.
        val multiSelection = object : AbstractVisualLayerIDrawing(model!!.visual.multipleSelected) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        g!!.setColor(colorTheme.value.selection)
                        val radius = 6.0
                        g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        g!!.setColor(colorTheme.value.selection)
                        if (model?.fillSelected?.value!!) {
                            g.fillShape(shape)
                        } else {
                            g.drawShape(shape)
                        }
                    }
                }
            }
        }

        // Probed rows that are also selected get both colours. For points, a 4-pixel selection dot
        // sits inside the 6-pixel probing dot, which leaves a probing ring around it.
        val probingAndSelection = object : AbstractVisualLayerIDrawing(model!!.visual.probed) {
            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                if (model!!.isPointGeometry()) {
                    val point = getPoint(row)
                    if (point != null) {
                        g!!.setColor(colorTheme.value.probing)
                        var radius = 6.0
                        g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))

                        if (model!!.selection.isSelected(row)) {
                            g.setColor(colorTheme.value.selection)
                            radius = 4.0
                            g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                        }
                    }
                } else {
                    val shape = getShape(row)
                    if (shape != null) {
                        // With filled selections, the selection fill goes first so the probing
                        // outline stays visible on top of it.
                        if (model?.fillSelected?.value!!) {
                            if (model!!.selection.isSelected(row)) {
                                g!!.setColor(colorTheme.value.selection)
                                g.fillShape(shape)
                            }

                            g!!.setColor(colorTheme.value.probing)
                            g.drawShape(shape)
                        } else {
                            if (model!!.selection.isSelected(row)) {
                                // A 3-pixel probing stroke under a 1-pixel selection stroke leaves
                                // a two-tone outline. The width is reset to 1 so that later shapes
                                // in this layer are not drawn thick.
                                g!!.setLineWidth(3.0)
                                g.setColor(colorTheme.value.probing)
                                g.drawShape(shape)

                                g.setLineWidth(1.0)
                                g.setColor(colorTheme.value.selection)
                                g.drawShape(shape)
                            } else {
                                g!!.setColor(colorTheme.value.probing)
                                g.drawShape(shape)
                            }
                        }
                    }
                }
            }
        }

        // Both density layers colour their pixels through a palette provider that reads the
        // current colour theme on every getPalette call, so a theme change needs no layer rebuild.
        canvas.addDensityLayer(rendering.value, filtered, LinearPressure(), object : PaletteProvider {
            override fun getPalette() = colorTheme.value.ghostedPalette
        })
        canvas.addDensityLayer(rendering.value, foreground, LinearPressure(), object : PaletteProvider {
            override fun getPalette() = colorTheme.value.visiblePalette
        })
        // rendering.value is read once, when the layers are built. A later change to the rendering
        // property takes effect only when the layers are rebuilt.
        canvas.addAveragingLayer(rendering.value, pointColorMapping)
        canvas.addBufferedLayer(pointColorings)
        canvas.addBufferedLayer(multiSelection)
        canvas.addLayer(selection)
        canvas.addLayer(probingAndSelection)

        // Draws a gray 2-pixel dot at the centroid of each colour-mapped row's foreground
        // geometry. It is active only while the model has a foreground geo-referencing service.
        val foregroundVisibleDrawing = object : AbstractVisualLayerIDrawing(model!!.visual.colorMapped) {
            override val isActive: Boolean
                get() = model?.foregroundGeoReferencingService != null

            override fun draw(g: IGraphics?, row: Row, width: Double, height: Double) {
                val point = getForegroundPoint(row)
                println(point)
                if (point != null) {
                    val radius = 2.0
                    g!!.setColor(MkColorFactory.getInstance().gray)
                    g.fillCircle(Rectangle2D.Double(point.x - radius, point.y - radius, radius * 2, radius * 2))
                }
            }
        }
        canvas.addLayer(foregroundVisibleDrawing)
        canvas.addLayer(rubberbandDrawing)
        // Places the tooltip 5 pixels right of the anchor unless it would pass the canvas's right
        // edge, in which case it goes to the left; above the anchor unless it would pass the top,
        // in which case it goes below. Anchor x 780, width 100, canvas width 800: 780 + 100 + 5 =
        // 885 > 800, so tx = 675.
        canvas.addLayer(object : AbstractIDrawing() {
            override val isActive: Boolean
                get() = tooltip != null

            override fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle) {
                val tooltip = tooltip
                if (tooltip != null) {
                    val size = tooltip.computePreferredSize(g)
                    val dx = 5
                    val tx = if (tooltip.desiredLocation!!.ix + size.iwidth + dx <= canvas.width) tooltip.desiredLocation!!.ix + dx else tooltip.desiredLocation!!.ix - size.iwidth - dx
                    val ty = if (tooltip.desiredLocation!!.iy - size.iheight - dx >= 0) tooltip.desiredLocation!!.iy - size.iheight - dx else tooltip.desiredLocation!!.iy + dx
                    g.translate(tx, ty)
                    tooltip.paint(g, size)
                    // Undoes the translation so that layers drawn later are not shifted.
                    g.translate(-tx, -ty)
                }

            }
        })
    }

    /**
     * Asks for a redraw whenever the rubber-band selection changes, and is active exactly when
     * that selection reports itself active. It draws rubberBandScreen, so its output follows the
     * outer view's transform.
     */
    private inner class RubberbandDrawing(private val rubberband: SingleSelection<Rectangle2D>) : AbstractIDrawing() {
        val rubberbandListener: SingleSelectionListener<Rectangle2D> = object : SingleSelectionListener<Rectangle2D> {
            override fun selectionChanged(event: SingleSelectionEvent<Rectangle2D>) {
                notifyIDrawingChanged()
            }
        }

        init {
            rubberband.addSingleSelectionListener(rubberbandListener)
        }

        override val isActive: Boolean
            get() = rubberband.isActive

        override fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle) {
            val dashPattern = floatArrayOf(10f, 2f, 2f, 2f)
            g.setLineWidth(rubberbandStroke)
            g.setLineDash(dashPattern)
            // Picks a nearly opaque white or black stroke, so the dashed outline contrasts with
            // dark and light themes.
            if (colorTheme.value.isDark) {
                g.setColor(colorOf(255, 255, 255, 220))
            } else {
                g.setColor(colorOf(0, 0, 0, 220))
            }
            val r = rubberBandScreen!!
            g.drawShape(r)
        }
    }

    /**
     * Base for the row layers. It asks for a redraw on any change of its visual layer, takes its
     * active state from that layer and calls the per-row draw for each row. Subclasses draw in
     * screen coordinates through getPoint or getShape.
     */
    abstract inner class AbstractVisualLayerIDrawing protected constructor(private val visualLayer: VisualLayer<Row>) : AbstractIDrawing() {
        init {
            visualLayer.addVisualListener(object : VisualListener {
                override fun visualChanged(infos: Int, rows: IntList) {
                    notifyIDrawingChanged()
                }

                override fun visualChanged(fromRow: Int, toRow: Int) {
                    notifyIDrawingChanged()
                }

                override fun currentSelectionChanged(row: Int, current: Int) {
                    notifyIDrawingChanged()
                }
            })
        }

        override val isActive: Boolean
            get() = visualLayer.isActive

        override fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle) {
            if (MULTITHREADED) {
                com.daltevex.common.concurrent.Runtime.run(0, visualLayer.objectCount, MULTITHREADED, executor) { fromRow: Int, toRow: Int ->
                    for (row in visualLayer.iterable(fromRow, toRow - 1)) {
                        draw(g, row, width, height)
                    }
                }
            } else if (visualLayer.objectCount > 0) {
                for (row in visualLayer) {
                    draw(g, row, width, height)
                }
            }
        }

        abstract fun draw(g: IGraphics?, row: Row, width: Double, height: Double)
    }

    /**
     * Screen position of the row's geometry centroid, or null when the row has no geometry.
     */
    protected fun getPoint(row: Row): Point2D? {
        val p = model!!.getGeometry(row)
        return getPoint(p)
    }

    protected fun getForegroundPoint(row: Row): Point2D? {
        val p = model!!.getForegroundGeometry(row)
        return getPoint(p)
    }

    /**
     * Latitude is projected with lat2y before the transform is applied, and worldToScreen is used
     * here, not the precise variant used for shapes.
     */
    fun getPoint(geometry: Geometry?): Point2D? {
        if (geometry != null) {
            val modelY = lat2y(geometry.centroid.y)
            return Point2D.Double(
                    screenTransform.x.worldToScreen(geometry.centroid.x),
                    screenTransform.y.worldToScreen(modelY)
            )
        }
        return null
    }

    /**
     * containsKey separates a cached null from a missing entry, so rows without a geometry are not
     * looked up again.
     */
    protected fun getShape(row: Row): Shape? {
        return if (cache.containsKey(row)) {
            cache[row]
        } else {
            val shape = computeShape(row)
            cache.put(row, shape)
            shape
        }
    }

    protected fun computeShape(row: Row): Shape? {
        val p = model!!.getGeometry(row)
        return getShape(p)
    }

    fun getShape(geometry: Geometry?): Shape? {
        return if (geometry != null) converter.toShape(geometry) else null
    }

    /**
     * getScale reports the ratio of the full axis range to the visible extent: 360 / 36 = 10.
     * toViewPoint projects latitude with lat2y and maps both axes with worldToScreenPrecise.
     */
    private val converter = Geometry2Shape(object : Geometry2Shape.PointConverter {
        override fun getScale(): Double {
            return (xRangeModel.maximum - xRangeModel.minimum) / xRangeModel.extent
        }

        override fun toViewPoint(modelCoordinate: Coordinate?): Point2D {
            val modelX = modelCoordinate!!.x
            val modelY = lat2y(modelCoordinate.y)

            return Point2D.Double(
                    screenTransform.x.worldToScreenPrecise(modelX),
                    screenTransform.y.worldToScreenPrecise(modelY)
            )
        }
    }, resolution)

    /**
     * Input listeners are registered on the canvas itself, and the view keeps no list of them.
     */
    override fun addMouseListener(l: MouseListener) {
        canvas.addMouseListener(l)
    }

    override fun addMouseMotionListener(l: MouseMotionListener) {
        canvas.addMouseMotionListener(l)
    }

    override fun addMouseWheelListener(l: MouseWheelListener) {
        canvas.addMouseWheelListener(l)
    }

    override fun addKeyListener(listener: KeyListener) {
        canvas.addKeyListener(listener)
    }

    companion object {

        private const val rubberbandStroke = 1.0
        private const val MULTITHREADED = false
        /**
         * Clamped to at least 1.
         */
        private val nAvailableProcessors = max(com.daltevex.common.concurrent.Runtime.getRuntime().availableProcessors(), 1)
        private var executor: ExecutorService? = CPHelper.getInstance().newFixedThreadPool(AbstractDradaRexView::class.simpleName!!, nAvailableProcessors / 2, nAvailableProcessors)

        /**
         * Inverse of lat2y: turns Mercator y in degrees back into latitude. y2lat(0) = 0, and an
         * input of about 180 gives about 85.0511.
         */
        fun y2lat(aY: Double): Double {
            return Angle.toDegrees(2 * atan(exp(Angle.toRadians(aY))) - PI * 0.5)
        }

        /**
         * Spherical Mercator ln(tan(pi/4 + lat/2)), converted to degrees so that it shares units
         * with longitude. lat2y(0) = 0, and the value grows without bound toward ±90.
         */
        fun lat2y(aLat: Double): Double {
            return Angle.toDegrees(log(tan(PI * .25 + Angle.toRadians(aLat) * .5)))
        }

        @JvmStatic
        fun getTileX(lon: Double, zoom: Int): Int {
            return floor((lon + 180) / 360 * (1 shl zoom)).toInt()
        }

        @JvmStatic
        fun getTileY(lat: Double, zoom: Int): Int {
            return floor((1 - log(tan(Angle.toRadians(lat)) + 1 / (cos(Angle.toRadians(lat)))) / PI) / 2 * (1 shl zoom)).toInt()
        }

        /**
         * West-edge longitude of tile column x: x = 1 and z = 1 give 1 / 2 * 360 - 180 = 0.
         */
        fun tile2lon(x: Int, z: Int): Double {
            return x / pow(2.0, z.toDouble()) * 360.0 - 180
        }

        /**
         * North-edge latitude of tile row y: y = 0 gives atan(sinh(pi)), about 85.0511, and y =
         * 2^(z - 1) gives 0.
         */
        fun tile2lat(y: Int, z: Int): Double {
            val n = PI - 2.0 * PI * y.toDouble() / pow(2.0, z.toDouble())
            return Angle.toDegrees(atan(sinh(n)))
        }
    }

    private val geometryFactory = GeometryFactory(PrecisionModel(1.0))

    /**
     * Rows grow southwards, so row y gives the north edge and row y + 1 the south edge. Both are
     * converted to Mercator y to match the y range. Tile (0, 0) at zoom 0 spans -180 to 180 in x
     * and about -180 to 180 in y, giving Rectangle2D(-180, -180, 360, 360).
     */
    protected fun tile2boundingBox(x: Int, y: Int, zoom: Int): Rectangle2D {
        var north = tile2lat(y, zoom)
        var south = tile2lat(y + 1, zoom)
        val west = tile2lon(x, zoom)
        val east = tile2lon(x + 1, zoom)

        north = lat2y(north)
        south = lat2y(south)

        return Rectangle2D.Double(west, south, east - west, north - south)
    }

}
