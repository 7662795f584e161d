// Stand-in for the maker's org.mkui.colormapping library: rows coloured after the value of one
// column.
package org.mkui.colormapping

import java.awt.Color

interface ColorMappingListener {
    fun colorMappingChanged()
}

interface MutableColorMapping<Row, Column> {
    /** The mapped column; null maps no colour to any row. */
    var column: Column?

    /** The colour mapped from the row's value, or null when there is none. */
    fun getColor(row: Row): Color?

    fun addColorMappingListener(listener: ColorMappingListener)
}
