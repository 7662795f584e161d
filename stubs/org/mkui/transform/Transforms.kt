// Stand-in for the maker's org.mkui.transform library: a 2-D screen transform that maps an x and
// a y world range to the pixels of a screen (y flipped) and back.
package org.mkui.transform

import com.daltevex.common.interval.IntervalListener
import com.daltevex.common.interval.MutableBoundedInterval
import com.daltevex.common.transform.OneDScreenTransform
import com.daltevex.common.transform.ScreenTransformEvent
import com.daltevex.common.transform.ScreenTransformListener
import java.util.concurrent.CopyOnWriteArrayList
import org.mkui.geom.Rectangle
import org.mkui.geom.Rectangle2D

interface TwoDScreenTransform {
    val x: OneDScreenTransform
    val y: OneDScreenTransform
}

interface MutableTwoDScreenTransform : TwoDScreenTransform {
    val isAffine: Boolean

    fun addScreenTransformListener(listener: ScreenTransformListener)
    fun setScreenSize(width: Int, height: Int)
    fun setMaintainAspectRatio(maintainAspectRatio: Boolean)
    fun setWorldAspectRatio(worldAspectRatio: Double)

    fun xScreenToWorld(x: Int): Double
    fun yScreenToWorld(y: Int): Double

    /**
     * Maps the corners as they are: the screen top-left gives x/y, so with y flipped the height
     * is negative, minY is the top (north) edge and maxY the bottom one.
     */
    fun screenToWorld(r: Rectangle): Rectangle2D

    /**
     * A normalized screen rectangle: top-left origin, positive width and height.
     */
    fun worldToScreen(r: Rectangle2D): Rectangle
}

/**
 * Maps the x range start..start + extent to pixels 0..width and the y range to height..0. With
 * maintainAspectRatio on, both axes take the smaller of the two scales, so that a world unit has
 * the same pixel size on both, and the ranges are centred on the screen: the other axis shows
 * more of the world than its range.
 */
class SimpleTwoDScreenTransform(
    private val xRange: MutableBoundedInterval,
    private val yRange: MutableBoundedInterval,
    private var width: Int,
    private var height: Int,
    worldAspectRatio: Double
) : MutableTwoDScreenTransform {
    private var maintainAspectRatio = false
    private val listeners = CopyOnWriteArrayList<ScreenTransformListener>()

    override val x: OneDScreenTransform = Axis(xRange, false)
    override val y: OneDScreenTransform = Axis(yRange, true)

    override val isAffine: Boolean
        get() = true

    init {
        val rangeListener = IntervalListener { fireTransformChanged() }
        xRange.addIntervalListener(rangeListener)
        yRange.addIntervalListener(rangeListener)
    }

    override fun addScreenTransformListener(listener: ScreenTransformListener) {
        listeners.add(listener)
    }

    override fun setScreenSize(width: Int, height: Int) {
        if (width != this.width || height != this.height) {
            this.width = width
            this.height = height
            fireTransformChanged()
        }
    }

    override fun setMaintainAspectRatio(maintainAspectRatio: Boolean) {
        if (maintainAspectRatio != this.maintainAspectRatio) {
            this.maintainAspectRatio = maintainAspectRatio
            fireTransformChanged()
        }
    }

    /**
     * One scale on both axes keeps the ranges' own ratio, so the world aspect ratio is not needed.
     */
    override fun setWorldAspectRatio(worldAspectRatio: Double) {
    }

    override fun xScreenToWorld(x: Int): Double = this.x.screenToWorld(x)

    override fun yScreenToWorld(y: Int): Double = this.y.screenToWorld(y)

    override fun screenToWorld(r: Rectangle): Rectangle2D {
        val x0 = x.screenToWorld(r.x)
        val y0 = y.screenToWorld(r.y)
        return Rectangle2D.Double(x0, y0, x.screenToWorld(r.x + r.width) - x0, y.screenToWorld(r.y + r.height) - y0)
    }

    override fun worldToScreen(r: Rectangle2D): Rectangle {
        val x0 = Math.round(x.worldToScreenPrecise(r.minX)).toInt()
        val y0 = Math.round(y.worldToScreenPrecise(r.minY)).toInt()
        val x1 = Math.round(x.worldToScreenPrecise(r.maxX)).toInt()
        val y1 = Math.round(y.worldToScreenPrecise(r.maxY)).toInt()
        return Rectangle(x0, y0, x1 - x0, y1 - y0).normalize()
    }

    private fun fireTransformChanged() {
        val event = ScreenTransformEvent(this)
        for (listener in listeners) {
            listener.transformChanged(event)
        }
    }

    private inner class Axis(private val range: MutableBoundedInterval, private val flipped: Boolean) : OneDScreenTransform {
        override val screenSize: Int
            get() = if (flipped) height else width

        /**
         * Pixels per world unit.
         */
        private val scale: Double
            get() = if (maintainAspectRatio) Math.min(width / xRange.extent, height / yRange.extent) else screenSize / range.extent

        override val visibleRange: ClosedFloatingPointRange<Double>
            get() = listOf(screenToWorld(0), screenToWorld(screenSize)).let { it.min()..it.max() }

        override fun screenToWorld(screen: Double): Double {
            val fromCentre = if (flipped) screenSize / 2.0 - screen else screen - screenSize / 2.0
            return range.start + range.extent / 2 + fromCentre / scale
        }

        override fun worldToScreenPrecise(world: Double): Double {
            val fromCentre = (world - range.start - range.extent / 2) * scale
            return if (flipped) screenSize / 2.0 - fromCentre else screenSize / 2.0 + fromCentre
        }

        override fun addScreenTransformListener(listener: ScreenTransformListener) {
            this@SimpleTwoDScreenTransform.addScreenTransformListener(listener)
        }
    }
}
