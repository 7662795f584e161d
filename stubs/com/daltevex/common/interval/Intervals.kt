// Stand-in for the maker's com.daltevex.common.interval library: a bounded interval
// (start and extent inside minimum..maximum) that tells its listeners when it changes.
package com.daltevex.common.interval

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * An interval start..start + extent that stays inside minimum..maximum.
 */
interface MutableBoundedInterval {
    val start: Double
    val extent: Double
    val minimum: Double
    val maximum: Double
    val minimumExtent: Double
    val maximumExtent: Double

    /**
     * The extent is held in minimumExtent..maximumExtent, then the start is moved so the interval
     * stays inside minimum..maximum.
     */
    fun setValue(start: Double, extent: Double)

    /**
     * The current value is clamped into the new bounds.
     */
    fun setMinMax(min: Double, max: Double)

    fun addIntervalListener(listener: IntervalListener)
}

fun interface IntervalListener {
    fun intervalChanged(interval: MutableBoundedInterval)
}

class SimpleBoundedInterval(start: Double, extent: Double, min: Double, max: Double) : MutableBoundedInterval {
    override var start = start
        private set
    override var extent = extent
        private set
    override var minimum = min
        private set
    override var maximum = max
        private set

    /**
     * A millionth of the full range, so zooming in stops before the extent reaches zero.
     */
    override val minimumExtent: Double
        get() = (maximum - minimum) * 1e-6
    override val maximumExtent: Double
        get() = maximum - minimum

    private val listeners = CopyOnWriteArrayList<IntervalListener>()

    init {
        clamp()
    }

    override fun setValue(start: Double, extent: Double) {
        val oldStart = this.start
        val oldExtent = this.extent
        this.start = start
        this.extent = extent
        clamp()
        if (this.start != oldStart || this.extent != oldExtent) {
            fireIntervalChanged()
        }
    }

    override fun setMinMax(min: Double, max: Double) {
        if (min != minimum || max != maximum) {
            minimum = min
            maximum = max
            clamp()
            fireIntervalChanged()
        }
    }

    private fun clamp() {
        extent = min(max(extent, minimumExtent), maximumExtent)
        start = min(max(start, minimum), maximum - extent)
    }

    override fun addIntervalListener(listener: IntervalListener) {
        listeners.add(listener)
    }

    private fun fireIntervalChanged() {
        for (listener in listeners) {
            listener.intervalChanged(this)
        }
    }
}
