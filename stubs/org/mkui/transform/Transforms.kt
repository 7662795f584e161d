// Stand-in for the maker's org.mkui.transform library: a 2-D screen transform that maps an x and
// a y world range to the pixels of a screen (y flipped) and back.
package org.mkui.transform

import com.daltevex.common.interval.IntervalListener
import com.daltevex.common.interval.MutableBoundedInterval
import com.daltevex.common.transform.OneDScreenTransform
import com.daltevex.common.transform.RangesScreenTransformCoordinator
import com.daltevex.common.transform.ScreenTransformEvent
import com.daltevex.common.transform.ScreenTransformListener
import com.daltevex.common.transform.setExtentAroundCentre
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
 * maintainAspectRatio on, fitting to the screen (on a new screen size, on turning it on, on a new
 * world aspect ratio) widens the range that is too narrow around its centre, so that a world unit
 * has the same pixel size on both axes; where its bounds stop that, the other range is narrowed.
 * While the screen has no size, the world aspect ratio (x extent / y extent) is kept instead.
 */
class SimpleTwoDScreenTransform(
    private val xRange: MutableBoundedInterval,
    private val yRange: MutableBoundedInterval,
    private var width: Int,
    private var height: Int,
    private var worldAspectRatio: Double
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
            fitToScreen()
            fireTransformChanged()
        }
    }

    override fun setMaintainAspectRatio(maintainAspectRatio: Boolean) {
        this.maintainAspectRatio = maintainAspectRatio
        fitToScreen()
    }

    override fun setWorldAspectRatio(worldAspectRatio: Double) {
        this.worldAspectRatio = worldAspectRatio
        fitToScreen()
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

    private fun fitToScreen() {
        if (maintainAspectRatio) {
            // x extent / y extent that gives both axes the same pixel size
            val wanted = if (width > 0 && height > 0) width.toDouble() / height else worldAspectRatio
            RangesScreenTransformCoordinator.adopting {
                if (xRange.extent / yRange.extent < wanted) {
                    widen(xRange, yRange, wanted)
                } else {
                    widen(yRange, xRange, 1 / wanted)
                }
            }
        }
    }

    /**
     * [ratio] is the wanted narrow extent / other extent.
     */
    private fun widen(narrow: MutableBoundedInterval, other: MutableBoundedInterval, ratio: Double) {
        narrow.setExtentAroundCentre(other.extent * ratio)
        other.setExtentAroundCentre(narrow.extent / ratio)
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

        override val visibleRange: ClosedFloatingPointRange<Double>
            get() = range.start..range.start + range.extent

        override fun screenToWorld(screen: Double): Double {
            val fromStart = if (flipped) screenSize - screen else screen
            return range.start + fromStart * range.extent / screenSize
        }

        override fun worldToScreenPrecise(world: Double): Double {
            val fromStart = (world - range.start) * screenSize / range.extent
            return if (flipped) screenSize - fromStart else fromStart
        }

        override fun addScreenTransformListener(listener: ScreenTransformListener) {
            this@SimpleTwoDScreenTransform.addScreenTransformListener(listener)
        }
    }
}
