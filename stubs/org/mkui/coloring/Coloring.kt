// Stand-in for the maker's org.mkui.coloring library: colours given to single rows.
package org.mkui.coloring

import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

interface ColoringListener {
    fun coloringChanged()
}

interface MutableColoring<Row> {
    /** The row's colour, or null when it has none. */
    fun getColor(row: Row): Color?

    /** Gives the row a colour; null takes it away. */
    fun setColor(row: Row, color: Color?)

    fun addColoringListener(listener: ColoringListener)
}

/**
 * Colours in a map; its listeners hear of every change.
 */
class SimpleColoring<Row> : MutableColoring<Row> {
    private val colors = HashMap<Row, Color>()
    private val listeners = CopyOnWriteArrayList<ColoringListener>()

    override fun getColor(row: Row): Color? = colors[row]

    override fun setColor(row: Row, color: Color?) {
        val old = if (color == null) colors.remove(row) else colors.put(row, color)
        if (old != color) {
            listeners.forEach { it.coloringChanged() }
        }
    }

    override fun addColoringListener(listener: ColoringListener) {
        listeners.add(listener)
    }
}
