// Stand-in for the maker's com.daltevex.common.transform library: the 1-D screen transform type,
// its change event and listener, and the coordinator that keeps two ranges' extents in the
// screen's aspect ratio.
package com.daltevex.common.transform

import com.daltevex.common.interval.IntervalListener
import com.daltevex.common.interval.MutableBoundedInterval
import java.util.EventObject
import kotlin.math.abs
import kotlin.math.max

/**
 * Maps one world axis to screen pixels and back.
 */
interface OneDScreenTransform {
    /**
     * Length of the screen along this axis, in pixels.
     */
    val screenSize: Int

    /**
     * The world range shown on the screen, start..start + extent.
     */
    val visibleRange: ClosedFloatingPointRange<Double>

    fun screenToWorld(screen: Int): Double = screenToWorld(screen.toDouble())
    fun screenToWorld(screen: Double): Double

    /**
     * Rounded to the nearest whole pixel.
     */
    fun worldToScreen(world: Double): Double = Math.rint(worldToScreenPrecise(world))
    fun worldToScreenPrecise(world: Double): Double

    fun addScreenTransformListener(listener: ScreenTransformListener)
}

class ScreenTransformEvent(source: Any) : EventObject(source)

fun interface ScreenTransformListener {
    fun transformChanged(event: ScreenTransformEvent)
}

/**
 * Keeps the extents of an x and a y range in one ratio: when one range's extent changes, the
 * other's is set to match around its centre; where its bounds stop that, the changed range is
 * brought back to match the other. The ratio is the one the ranges have when they are attached,
 * and a screen transform that fits the ranges to its screen (inside [adopting]) sets a new one.
 */
class RangesScreenTransformCoordinator(xRange: MutableBoundedInterval?, yRange: MutableBoundedInterval?) {
    private var xRange: MutableBoundedInterval? = null
    private var yRange: MutableBoundedInterval? = null

    /**
     * x extent / y extent.
     */
    private var ratio = 1.0
    private var adjusting = false

    private val listener = IntervalListener { changed ->
        val x = this.xRange
        val y = this.yRange
        if (x != null && y != null && !adjusting) {
            if (adoptDepth.get() > 0) {
                ratio = x.extent / y.extent
            } else {
                adjusting = true
                try {
                    if (changed === x) fit(x, y, 1 / ratio) else fit(y, x, ratio)
                } finally {
                    adjusting = false
                }
            }
        }
    }

    init {
        setRanges(xRange, yRange)
    }

    /**
     * Attaches to both ranges, or with a null detaches.
     */
    fun setRanges(xRange: MutableBoundedInterval?, yRange: MutableBoundedInterval?) {
        this.xRange?.removeIntervalListener(listener)
        this.yRange?.removeIntervalListener(listener)
        this.xRange = xRange
        this.yRange = yRange
        if (xRange != null && yRange != null) {
            ratio = xRange.extent / yRange.extent
            xRange.addIntervalListener(listener)
            yRange.addIntervalListener(listener)
        }
    }

    /**
     * [otherPerMaster] is the wanted other extent / master extent.
     */
    private fun fit(master: MutableBoundedInterval, other: MutableBoundedInterval, otherPerMaster: Double) {
        val wanted = master.extent * otherPerMaster
        other.setExtentAroundCentre(wanted)
        if (!close(other.extent, wanted)) {
            master.setExtentAroundCentre(other.extent / otherPerMaster)
        }
    }

    companion object {
        private val adoptDepth = ThreadLocal.withInitial { 0 }

        /**
         * Runs [block], in which a screen transform fits the ranges to its screen; coordinators
         * take the ratio it leaves instead of restoring theirs.
         */
        internal fun adopting(block: () -> Unit) {
            adoptDepth.set(adoptDepth.get() + 1)
            try {
                block()
            } finally {
                adoptDepth.set(adoptDepth.get() - 1)
            }
        }
    }
}

/**
 * Sets the extent around the current centre, unless it is already that (to rounding).
 */
internal fun MutableBoundedInterval.setExtentAroundCentre(extent: Double) {
    if (!close(this.extent, extent)) {
        setValue(start + (this.extent - extent) / 2, extent)
    }
}

private fun close(a: Double, b: Double) = abs(a - b) <= 1e-9 * max(abs(a), abs(b))
