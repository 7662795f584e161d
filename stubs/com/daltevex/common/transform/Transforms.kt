// Stand-in for the maker's com.daltevex.common.transform library: the 1-D screen transform type,
// its change event and listener, and the coordinator of two ranges.
package com.daltevex.common.transform

import com.daltevex.common.interval.MutableBoundedInterval
import java.util.EventObject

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
 * Ties an x and a y range to a screen transform that keeps their aspect ratio. The transform
 * itself gives both axes one scale, so the ranges need no adjusting here.
 */
class RangesScreenTransformCoordinator(xRange: MutableBoundedInterval?, yRange: MutableBoundedInterval?) {
    /**
     * Attaches to both ranges, or with nulls detaches.
     */
    fun setRanges(xRange: MutableBoundedInterval?, yRange: MutableBoundedInterval?) {
    }
}
