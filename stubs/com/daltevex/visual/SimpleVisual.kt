// Stand-in for the maker's com.daltevex.visual library: a visual over the rows of a data frame,
// whose layers follow its selection, probing, filter and colours.
package com.daltevex.visual

import com.daltevex.colormapping.implementation.SimpleColorMapping
import com.daltevex.common.filter.Filter
import com.daltevex.common.filter.FilterListener
import com.daltevex.common.filter.SimpleFilter
import com.daltevex.common.selection.MutableSelection
import com.daltevex.common.selection.SelectionListener
import com.daltevex.common.selection.SimpleSelection
import com.daltevex.common.selection.SimpleSingleSelection
import com.daltevex.common.selection.SingleSelectionEvent
import com.daltevex.common.selection.SingleSelectionListener
import java.util.concurrent.CopyOnWriteArrayList
import org.mkui.coloring.ColoringListener
import org.mkui.coloring.SimpleColoring
import org.mkui.colormapping.ColorMappingListener
import org.mkui.visual.Visual
import org.mkui.visual.VisualLayer
import org.mkui.visual.VisualListener
import org.mkui.visual.VisualObjects
import org.molap.dataframe.DataFrame

/**
 * The rows of the frame, in frame order.
 */
class SimpleVisualObjects<Row, Column>(private val dataFrame: DataFrame<Row, Column, *>) : VisualObjects<Row> {
    override val objectCount: Int
        get() = dataFrame.rowCount

    override fun getObject(index: Int): Row = dataFrame.getRowKey(index)
}

/**
 * Owns the probing, selection, filter and colouring of the rows. Each layer computes its rows when
 * first read after a change of what it depends on, and tells its listeners of that change.
 */
class SimpleVisual<Row, Column>(
    private val objects: SimpleVisualObjects<Row, Column>,
    override val colorMapping: SimpleColorMapping<Row, Column>
) : Visual<Row, Column> {
    override val probing = SimpleSingleSelection<Row>()
    override val selection = SimpleSelection<Row>()
    override val filter = SimpleFilter<Row>()
    override val coloring = SimpleColoring<Row>()

    private val visibleLayer = Layer {
        (0 until objects.objectCount).map { objects.getObject(it) }.filter { !filter.isFiltered(it) }
    }

    override val visible: VisualLayer<Row> = visibleLayer
    override val active: VisualLayer<Row> = visibleLayer

    private val filteredLayer = Layer {
        (0 until objects.objectCount).map { objects.getObject(it) }.filter { filter.isFiltered(it) }
    }
    override val filtered: VisualLayer<Row> = filteredLayer

    private val colorMappedLayer = Layer { visibleLayer.rows().filter { colorMapping.getColor(it) != null } }
    override val colorMapped: VisualLayer<Row> = colorMappedLayer

    private val coloredLayer = Layer { visibleLayer.rows().filter { coloring.getColor(it) != null } }
    override val colored: VisualLayer<Row> = coloredLayer

    private val singleSelectedLayer = Layer { if (selection.getSelectedCount() == 1) selectedVisibleRows() else emptyList() }
    override val singleSelected: VisualLayer<Row> = singleSelectedLayer

    private val multipleSelectedLayer = Layer { if (selection.getSelectedCount() > 1) selectedVisibleRows() else emptyList() }
    override val multipleSelected: VisualLayer<Row> = multipleSelectedLayer

    private val probedLayer = Layer {
        val row = probing.getSelected()
        if (row != null && !filter.isFiltered(row)) listOf(row) else emptyList()
    }
    override val probed: VisualLayer<Row> = probedLayer

    init {
        // The filter decides which rows are visible, so every layer depends on it.
        filter.addFilterListener(object : FilterListener<Row> {
            override fun filterChanged(filter: Filter<Row>) = changed(
                visibleLayer, filteredLayer, colorMappedLayer, coloredLayer, singleSelectedLayer, multipleSelectedLayer, probedLayer
            )
        })
        selection.addSelectionListener(object : SelectionListener<Row> {
            override fun selectionChanged(selection: MutableSelection<Row>) = changed(singleSelectedLayer, multipleSelectedLayer)
        })
        probing.addSingleSelectionListener(object : SingleSelectionListener<Row> {
            override fun selectionChanged(event: SingleSelectionEvent<Row>) = changed(probedLayer)
        })
        colorMapping.addColorMappingListener(object : ColorMappingListener {
            override fun colorMappingChanged() = changed(colorMappedLayer)
        })
        coloring.addColoringListener(object : ColoringListener {
            override fun coloringChanged() = changed(coloredLayer)
        })
    }

    private fun selectedVisibleRows(): List<Row> = selection.getSelectedElements().filter { !filter.isFiltered(it) }

    /**
     * Drops the rows of all these layers first, so that no listener reads rows computed from an
     * outdated layer, then tells each layer's listeners that any row may have changed.
     */
    private fun changed(vararg layers: Layer) {
        layers.forEach { it.computed = null }
        layers.forEach { layer -> layer.listeners.forEach { it.visualChanged(0, objects.objectCount) } }
    }

    private inner class Layer(private val compute: () -> List<Row>) : VisualLayer<Row> {
        /** The computed rows, null until read after a change. */
        var computed: List<Row>? = null
        val listeners = CopyOnWriteArrayList<VisualListener>()

        fun rows(): List<Row> = computed ?: compute().also { computed = it }

        override val isActive: Boolean
            get() = rows().isNotEmpty()

        override val objectCount: Int
            get() = rows().size

        override fun iterator(): Iterator<Row> = rows().iterator()

        override fun iterable(from: Int, toInclusive: Int): Iterable<Row> = rows().subList(from, toInclusive + 1)

        override fun addVisualListener(listener: VisualListener) {
            listeners.add(listener)
        }
    }
}
