package com.dradarex

import com.daltevex.common.interval.MutableBoundedInterval
import com.daltevex.common.properties.MutableProperty
import com.daltevex.common.selection.SingleSelection
import com.daltevex.license.LicenseModel
import org.mkui.canvas.KeyListener
import org.mkui.canvas.MouseListener
import org.mkui.canvas.MouseMotionListener
import org.mkui.canvas.MouseWheelListener
import org.mkui.canvas.Rendering
import org.mkui.component.CPComponent
import org.mkui.geom.Point
import org.mkui.geom.Rectangle2D
import org.mkui.graphics.colortheme.ColorTheme
import org.mkui.tooltip.Tooltip
import org.mkui.transform.TwoDScreenTransform

/**
 * Plots the rows of a DradaRexModel in x/y space, with zoom, rubber-band selection and tooltips;
 * input listeners are added through the add*Listener methods below.
 */
interface DradaRexView<Row, Column>: CPComponent {

    enum class TileEffect {
        None,
        BlackWhite
    }

    /**
     * Names the view's configurable settings; most entries match a MutableProperty member below,
     * such as showFiltered, antialiasing, rendering and colorTheme.
     */
    enum class PropertyType {
        ShowFiltered,
        Antialiasing,
        Rendering,
        DoubleBuffered,
        ColorTheme,
        DrawTileGrid,
        TileEffect,
        Wrap,
        DrawTiles
    }

    /**
     * The visible x and y ranges of the plot; zoom sets both from x1..x2 and y1..y2, optionally
     * animated.
     */
    val xRangeModel: MutableBoundedInterval

    val yRangeModel: MutableBoundedInterval

    /**
     * Zoom to a specific (x, y) range
     */
    fun zoom(animate: Boolean, x1: Double, x2: Double, y1: Double, y2: Double)

    /**
     * TwoDScreenTransform
     */
    val screenTransform: TwoDScreenTransform

    /**
     * ShowFiltered
     */
    var showFiltered: MutableProperty<Boolean>

    /**
     * Antialiasing
     */
    var antialiasing: MutableProperty<Boolean>

    /**
     * Graphics hints for rendering quality (i.e. interactive, medium, highest), see [Rendering]
     */
    var rendering: MutableProperty<Rendering>

    /**
     * DoubleBuffered
     */
    val doubleBuffered: MutableProperty<Boolean>

    /**
     * DrawTiles
     */
    val drawTiles: MutableProperty<Boolean>

    var colorTheme: MutableProperty<ColorTheme>

    /**
     * Model for this view
     */
    var model: DradaRexModel<Row, Column>?

    /**
     * Whether the view should maintain aspect ratio
     */
    var isMaintainAspectRatio: Boolean

    /**
     * Takes integer screen positions; returns null when no row is found.
     */
    fun getClosestRow(x: Int, y: Int): Row?

    /**
     * Return rows that are in a screen rectangle
     */
    fun getRows(rect: Rectangle2D?): List<Row>

    /**
     * Call in order: start at the first point, stretch any number of times, then stop. rubberBand
     * holds the resulting rectangle, and rubberBandScreen may be null.
     */
    fun startRubberBand(x: Int, y: Int)

    fun stretchRubberBand(x: Int, y: Int)

    fun stopRubberBand()

    val rubberBand: SingleSelection<Rectangle2D>

    val rubberBandScreen: Rectangle2D?

    /**
     * Enable or disable selection mode
     */
    var isSelectionMode: Boolean

    /**
     * Supply a different factory to get [Tooltip] object
     */
    var tooltipFactory: ((model: DradaRexModel<Row, Column>, row: Row, location: Point) -> Tooltip<Row>?)?

    /**
     * Shows a tooltip for a row
     *
     * @param row row that that the tooltip should be shown for
     * @param location the location of the tooltip relative to the top left of the [DradaRexView]
     */
    fun showTooltip(row: Row?, location: Point? = null)

    /**
     * Hides the tooltip
     */
    fun hideTooltip()

    /**
     * Returns the tooltip of this view
     */
    var tooltip: Tooltip<Row>?

    /**
     * Accepts null.
     */
    fun setLicenseModel(licenseModel: LicenseModel?)

    fun addMouseListener(listener: MouseListener)

    fun addMouseMotionListener(listener: MouseMotionListener)

    fun addMouseWheelListener(listener: MouseWheelListener)

    fun addKeyListener(listener: KeyListener)
}
