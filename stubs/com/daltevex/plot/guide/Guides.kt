// Stand-in for the maker's com.daltevex.plot.guide library: Swing axis guides that show the world
// coordinates of a 1-D screen transform's visible range, with tick marks, along a plot's edge.
package com.daltevex.plot.guide

import com.daltevex.common.transform.OneDScreenTransform
import java.awt.Dimension
import java.awt.Graphics
import java.util.Locale
import javax.swing.JComponent
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * A component beside a plot; [type] is the plot edge it lies along.
 */
abstract class Guide(protected val type: Type) : JComponent() {
    enum class Type { Left, Right, Top, Bottom }
}

/**
 * Numbers along the x axis, for below the plot: ticks at the top edge, labels under them.
 */
class SwingXNumberOneDScreenTransformAxisGuide(private val transform: OneDScreenTransform) : Guide(Type.Bottom) {
    init {
        transform.addScreenTransformListener { repaint() }
    }

    override fun getPreferredSize() = Dimension(transform.screenSize, 24)

    override fun paintComponent(g: Graphics) {
        val metrics = g.fontMetrics
        g.color = foreground
        for ((value, label) in ticks(transform.visibleRange)) {
            val x = transform.worldToScreen(value).toInt()
            g.drawLine(x, 0, x, TICK)
            g.drawString(label, x - metrics.stringWidth(label) / 2, TICK + 1 + metrics.ascent)
        }
    }
}

/**
 * Numbers along the y axis; a Left guide has its ticks at its right edge, any other at its left.
 */
class SwingYNumberOneDScreenTransformAxisGuide(type: Type, private val transform: OneDScreenTransform) : Guide(type) {
    init {
        transform.addScreenTransformListener { repaint() }
    }

    override fun getPreferredSize() = Dimension(50, transform.screenSize)

    override fun paintComponent(g: Graphics) {
        val metrics = g.fontMetrics
        g.color = foreground
        for ((value, label) in ticks(transform.visibleRange)) {
            val y = transform.worldToScreen(value).toInt()
            val baseline = y + metrics.ascent / 2 - 1
            if (type == Type.Left) {
                g.drawLine(width - TICK, y, width, y)
                g.drawString(label, width - TICK - 2 - metrics.stringWidth(label), baseline)
            } else {
                g.drawLine(0, y, TICK, y)
                g.drawString(label, TICK + 2, baseline)
            }
        }
    }
}

private const val TICK = 4

/**
 * Values at the multiples of a step of 1, 2 or 5 x 10^n in [range] (at most 10), with labels
 * showing as many decimals as the step needs.
 */
private fun ticks(range: ClosedFloatingPointRange<Double>): List<Pair<Double, String>> {
    val extent = range.endInclusive - range.start
    if (!(extent > 0 && extent.isFinite())) {
        return emptyList()
    }
    val magnitude = 10.0.pow(floor(log10(extent / 10)))
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { extent / it <= 10 }
    val decimals = max(0, -floor(log10(step)).toInt())
    return (ceil(range.start / step).toLong()..floor(range.endInclusive / step).toLong()).map {
        val value = it * step
        value to "%.${decimals}f".format(Locale.ROOT, value)
    }
}
