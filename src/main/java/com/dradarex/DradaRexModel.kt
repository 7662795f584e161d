/*
 * Declares what a map view reads from its model: the rows of a data frame, the visual state
 * (selection, probing, filter, colours), and the geometry of each row from a main and a foreground
 * geo-referencing service. AbstractDradaRexModel keeps the listener list and offers
 * fireDradaRexChanged for subclasses to call after a change.
 */
package com.dradarex

import com.dradarex.axis.AxisModel
import com.dradarex.georeferencing.GeoReferencingService
import com.daltevex.common.filter.Filter
import com.daltevex.common.properties.MutableProperty
import com.daltevex.common.selection.MutableSelection
import com.daltevex.common.selection.MutableSingleSelection
import org.locationtech.jts.geom.Geometry
import org.mkui.coloring.MutableColoring
import org.mkui.colormapping.MutableColorMapping
import org.mkui.visual.Visual
import org.molap.dataframe.DataFrame

/**
 * The rows of a data frame placed on the map by a geo-referencing service, with the visual state
 * (selection, probing, filter, colours) that a DradaRexView draws.
 */
interface DradaRexModel<Row, Column> {
    val visual: Visual<Row, Column>

    val dataFrame: DataFrame<Row, Column, *>?

    val fillSelected: MutableProperty<Boolean>

    val probing: MutableSingleSelection<Row>

    val selection: MutableSelection<Row>

    val filter: Filter<Row>

    val colorMapping: MutableColorMapping<Row, Column>

    val coloring: MutableColoring<Row>

    var xAxisModel: AxisModel<Row>?

    var yAxisModel: AxisModel<Row>?

    fun isPointGeometry(): Boolean

    fun getGeometry(row: Row): Geometry?

    fun getForegroundGeometry(row: Row): Geometry?

    var geoReferencingService: GeoReferencingService<Row>?

    var foregroundGeoReferencingService: GeoReferencingService<Row>?

    fun addDradaRexListener(l: DradaRexListener)

    fun removeDradaRexListener(l: DradaRexListener)
}

/**
 * Told of every change of the model's geo-referencing.
 */
interface DradaRexListener {
    fun dradaRexChanged()
}

/**
 * Keeps the model's listeners.
 */
abstract class AbstractDradaRexModel<Row, Column> : DradaRexModel<Row, Column> {
    /**
     * This is a plain list, so a listener added twice is called twice, and each remove drops one
     * entry.
     */
    private val listeners = mutableListOf<DradaRexListener>()

    override fun addDradaRexListener(l: DradaRexListener) {
        listeners.add(l)
    }

    override fun removeDradaRexListener(l: DradaRexListener) {
        listeners.remove(l)
    }

    protected fun fireDradaRexChanged() {
        // The loop runs over a copy, so a listener that adds or removes listeners while it is
        // being notified does not disturb the iteration.
        for (l in listeners.toList()) {
            l.dradaRexChanged()
        }
    }
}
