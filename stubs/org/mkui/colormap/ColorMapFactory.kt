// Stand-in for the maker's org.mkui.colormap library: colours for the values of a column.
package org.mkui.colormap

import java.awt.Color

interface ColorMap {
    /** The value's colour, or null for a null value. */
    fun getColor(value: Any?): Color?
}

/**
 * Makes a colour map from a column's values: when all values are numbers, a blue-to-red ramp over
 * their minimum..maximum; otherwise a fixed palette, picked by the value's hash code.
 */
class ColorMapFactory {
    fun createColorMap(values: Iterable<Any?>): ColorMap {
        val present = values.filterNotNull()
        return if (present.all { it is Number }) {
            val numbers = present.map { (it as Number).toDouble() }
            val min = numbers.minOrNull() ?: 0.0
            val max = numbers.maxOrNull() ?: 0.0
            object : ColorMap {
                override fun getColor(value: Any?): Color? {
                    val v = (value as? Number)?.toDouble() ?: return null
                    val t = if (max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0) else 0.5
                    // Hue 2/3 (blue) at the minimum down to 0 (red) at the maximum.
                    return Color.getHSBColor(((1 - t) * 2.0 / 3.0).toFloat(), 0.8f, 0.9f)
                }
            }
        } else {
            object : ColorMap {
                override fun getColor(value: Any?): Color? =
                    value?.let { palette[Math.floorMod(it.hashCode(), palette.size)] }
            }
        }
    }

    private companion object {
        val palette = listOf(
            Color(31, 119, 180), Color(255, 127, 14), Color(44, 160, 44), Color(214, 39, 40),
            Color(148, 103, 189), Color(140, 86, 75), Color(227, 119, 194), Color(188, 189, 34)
        )
    }
}
