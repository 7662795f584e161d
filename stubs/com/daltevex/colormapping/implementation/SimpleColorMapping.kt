// Stand-in for the maker's com.daltevex.colormapping library: a colour mapping over a data frame.
package com.daltevex.colormapping.implementation

import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import org.mkui.colormap.ColorMap
import org.mkui.colormap.ColorMapFactory
import org.mkui.colormapping.ColorMappingListener
import org.mkui.colormapping.MutableColorMapping
import org.molap.dataframe.DataFrame

/**
 * Maps the rows of the frame to colours after their value in `column`, with a colour map that the
 * factory makes from that column's values when the column is set.
 */
class SimpleColorMapping<Row, Column>(
    private val colorMapFactory: ColorMapFactory,
    private val dataFrame: DataFrame<Row, Column, *>
) : MutableColorMapping<Row, Column> {
    private val listeners = CopyOnWriteArrayList<ColorMappingListener>()
    private var colorMap: ColorMap? = null

    override var column: Column? = null
        set(value) {
            if (field != value) {
                field = value
                colorMap = value?.let { c ->
                    colorMapFactory.createColorMap((0 until dataFrame.rowCount).map { dataFrame.getValueAt(dataFrame.getRowKey(it), c) })
                }
                listeners.forEach { it.colorMappingChanged() }
            }
        }

    override fun getColor(row: Row): Color? {
        val column = column ?: return null
        return colorMap?.getColor(dataFrame.getValueAt(row, column))
    }

    override fun addColorMappingListener(listener: ColorMappingListener) {
        listeners.add(listener)
    }
}
