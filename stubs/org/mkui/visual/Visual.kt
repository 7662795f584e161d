// Stand-in for the maker's org.mkui.visual library: the rows of a view sorted into layers
// (visible, filtered out, selected, probed, coloured), which tell their listeners when they change.
package org.mkui.visual

import com.daltevex.common.filter.Filter
import com.daltevex.common.selection.MutableSelection
import com.daltevex.common.selection.MutableSingleSelection
import org.mkui.coloring.MutableColoring
import org.mkui.colormapping.MutableColorMapping

typealias IntList = List<Int>

interface VisualListener {
    /** The rows at these indices changed; `infos` says how. */
    fun visualChanged(infos: Int, rows: IntList)

    /** The rows at the indices fromRow until toRow may have changed. */
    fun visualChanged(fromRow: Int, toRow: Int)

    fun currentSelectionChanged(row: Int, current: Int)
}

/**
 * The rows a visual shows, by index.
 */
interface VisualObjects<Row> {
    val objectCount: Int

    fun getObject(index: Int): Row
}

/**
 * Some of the rows of a visual.
 */
interface VisualLayer<Row> : Iterable<Row> {
    /** True when the layer holds rows. */
    val isActive: Boolean

    /** The number of rows in the layer. */
    val objectCount: Int

    /** The layer's rows at the positions from..toInclusive. */
    fun iterable(from: Int, toInclusive: Int): Iterable<Row>

    fun addVisualListener(listener: VisualListener)
}

interface Visual<Row, Column> {
    val probing: MutableSingleSelection<Row>
    val selection: MutableSelection<Row>
    val filter: Filter<Row>
    val colorMapping: MutableColorMapping<Row, Column>
    val coloring: MutableColoring<Row>

    /** Rows not filtered out. */
    val active: VisualLayer<Row>

    /** Rows filtered out. */
    val filtered: VisualLayer<Row>

    /** Rows not filtered out. */
    val visible: VisualLayer<Row>

    /** Visible rows that the colour mapping gives a colour. */
    val colorMapped: VisualLayer<Row>

    /** Visible rows that have a colour in the colouring. */
    val colored: VisualLayer<Row>

    /** The selected visible rows, when exactly one row is selected. */
    val singleSelected: VisualLayer<Row>

    /** The selected visible rows, when more than one row is selected. */
    val multipleSelected: VisualLayer<Row>

    /** The probed row, if it is visible. */
    val probed: VisualLayer<Row>
}
