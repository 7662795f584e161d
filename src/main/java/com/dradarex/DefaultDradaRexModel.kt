/*
 * Builds a DradaRex model on a data frame. Row count and row lookup come from the frame, while
 * probing, selection, filter, color mapping and coloring all come from the supplied visual. A
 * geo-referencing service gives each row a geometry. Whenever that service is replaced or reports
 * a change, the shared bounds minX..maxY are recomputed from every row envelope and model
 * listeners are notified. The two axis models created in init read and write those bounds and
 * place each row at its geometry's centroid.
 */
package com.dradarex

import com.dradarex.axis.AbstractAxisModel
import com.dradarex.axis.AxisModel
import com.dradarex.georeferencing.GeoReferencingService
import com.dradarex.georeferencing.GeoReferencingServiceListener
import com.daltevex.colormapping.implementation.SimpleColorMapping
import com.daltevex.common.filter.Filter
import com.daltevex.common.properties.MutableProperties
import com.daltevex.common.properties.MutableProperty
import com.daltevex.common.properties.SimpleProperties
import com.daltevex.common.selection.MutableSelection
import com.daltevex.common.selection.MutableSingleSelection
import com.daltevex.common.selection.SingleSelection
import com.daltevex.visual.SimpleVisual
import com.daltevex.visual.SimpleVisualObjects
import org.locationtech.jts.geom.Geometry
import org.mkui.coloring.MutableColoring
import org.mkui.colormap.ColorMapFactory
import org.mkui.colormapping.MutableColorMapping
import org.mkui.visual.Visual
import org.mkui.visual.VisualObjects
import org.molap.dataframe.DataFrame
import kotlin.math.max
import kotlin.math.min

class DefaultDradaRexModel<Row, Column>(dataFrame: DataFrame<Row, Column, *>, override val visual: Visual<Row, Column>, geoReferencingService: GeoReferencingService<Row>) : AbstractDradaRexModel<Row, Column>(), VisualObjects<Row> {

    override val dataFrame: DataFrame<Row, Column,*>? = dataFrame

    private val properties: MutableProperties<String> = SimpleProperties()

    override val fillSelected: MutableProperty<Boolean> = properties.createProperty("fillSelected", true)

    /**
     * Creates a model whose visual is built from the given color map factory
     *
     * @param dataFrame the data frame that contains all columns and rows
     */
    constructor(dataFrame: DataFrame<Row, Column, *>, colorMapFactory: ColorMapFactory, geoReferencingService: GeoReferencingService<Row>)
        : this(dataFrame, SimpleVisual(SimpleVisualObjects(dataFrame), SimpleColorMapping(colorMapFactory, dataFrame)), geoReferencingService)

    /**
     * Falls back to 0 when dataFrame is null, so loops over objectCount run no iterations.
     */
    override val objectCount: Int
        get() = dataFrame?.rowCount ?: 0

    override val probing: MutableSingleSelection<Row>
        get() = visual.probing

    override val selection: MutableSelection<Row>
        get() = visual.selection

    override val filter: Filter<Row>
        get() = visual.filter

    override val colorMapping: MutableColorMapping<Row, Column>
        get() = visual.colorMapping

    override val coloring: MutableColoring<Row>
        get() = visual.coloring

    /**
     * Index is a row position in 0 until objectCount, mapped to the frame's row key.
     */
    override fun getObject(index: Int): Row = dataFrame!!.getRowKey(index)

    override var xAxisModel: AxisModel<Row>? = null

    override var yAxisModel: AxisModel<Row>? = null

    override fun isPointGeometry(): Boolean {
        // Requires both a valid service and point geometry. An invalid service reports false even
        // if its geometry kind is points.
        return (geoReferencingService!!.isValid() && geoReferencingService!!.isPointGeometry())
    }

    override fun getGeometry(row: Row): Geometry? {
        return geoReferencingService!!.getGeometry(row)
    }

    override fun getForegroundGeometry(row: Row): Geometry? {
        // Returns null when no foreground service is set, rather than failing like getGeometry.
        return foregroundGeoReferencingService?.getGeometry(row)
    }

    /**
     * These defaults hold only until the first updateMinMax call, and they also serve as the
     * clamping limits there.
     */
    var minX = -180.0
    var minY = -85.0511
    var maxX = 180.0
    var maxY = 85.0511

    override var geoReferencingService: GeoReferencingService<Row>? = null
        set(value) {
            // Re-assigning the same service does nothing. Otherwise the listener moves from the
            // old to the new service, and bounds are recomputed before listeners are notified, so
            // they see the new extent.
            if (field != value) {
                field?.removeGeoReferencingServiceListener(geoReferencingServiceListener)
                field = value

                updateMinMax()

                field?.addGeoReferencingServiceListener(geoReferencingServiceListener)
                fireDradaRexChanged()
            }
        }

    override var foregroundGeoReferencingService: GeoReferencingService<Row>? = null
        set(value) {
            // Unlike the main service, replacing this one does not recompute bounds. A later
            // change event from it does, using the main service's geometries.
            if (field != value) {
                field?.removeGeoReferencingServiceListener(geoReferencingServiceListener)
                field = value

                field?.addGeoReferencingServiceListener(geoReferencingServiceListener)
                fireDradaRexChanged()
            }
        }

    /**
     * This initializer must stay above the init block, because the setter called there registers
     * this listener.
     */
    private val geoReferencingServiceListener = object: GeoReferencingServiceListener {
        override fun geoReferencingServiceChanged() {
            updateMinMax()
            fireDradaRexChanged()
        }
    }

    init {
        // The field starts as null and the argument is non-null, so the setter always runs here,
        // computing bounds and firing a change.
        this.geoReferencingService = geoReferencingService
        // minimum and maximum read and write minX and maxX directly. A range set through the axis
        // is overwritten by the next updateMinMax.
        this.xAxisModel = object: MapAxisModel() {
            override val name
                get() = "X"

            override var minimum: Double
                get() = minX
                set(value) {
                    minX = value
                }
            override var maximum: Double
                get() = maxX
                set(value) {
                    maxX = value
                }

            // The x position is the centroid's x of the row's geometry.
            override fun getValue(row: Int): Double {
                val geometry = this@DefaultDradaRexModel.geoReferencingService!!.getGeometry(getObject(row))
                return geometry!!.centroid.x
            }
        }
        this.yAxisModel = object: MapAxisModel() {
            override val name
                get() = "Y"

            override var minimum: Double
                get() = minY
                set(value) {
                    minY = value
                }
            override var maximum: Double
                get() = maxY
                set(value) {
                    maxY = value
                }

            // The y position is the centroid's y, matching the x axis.
            override fun getValue(row: Int): Double {
                val geometry = this@DefaultDradaRexModel.geoReferencingService!!.getGeometry(getObject(row))
                return geometry!!.centroid.y
            }
        }
    }

    /**
     * Example: envelopes spanning x 10..20 and y 40..50 give 5% margins of 0.5, so the bounds
     * become 9.5..20.5 and 39.5..50.5. For x 170..180 the padded maximum 180.5 is clamped to 180.
     */
    private fun updateMinMax() {
        // Sentinels make the first envelope replace them through min and max.
        minX = Double.MAX_VALUE
        minY = Double.MAX_VALUE
        maxX = -Double.MAX_VALUE
        maxY = -Double.MAX_VALUE

        for (i in 0 until objectCount) {
            val geometry = geoReferencingService?.getGeometry(getObject(i))
            if (geometry != null) {
                val envelope = geometry.envelopeInternal

                minX = Math.min(minX, envelope.minX)
                maxX = Math.max(maxX, envelope.maxX)
                minY = Math.min(minY, envelope.minY)
                maxY = Math.max(maxY, envelope.maxY)
            }
        }

        // A sentinel survives only when no row had a geometry, including an empty frame. The
        // defaults are then restored.
        if (minX  == Double.MAX_VALUE || minY == Double.MAX_VALUE) {
            minX = -180.0
            maxX = 180.0
            minY = -85.0511
            maxY = 85.0511
        } else {
            val marginX = (maxX - minX)*0.05
            val marginY = (maxY - minY)*0.05

            minX = max(-180.0, minX - marginX)
            maxX = min(180.0, maxX + marginX)
            minY = max(-85.0511, minY - marginY)
            maxY = min(85.0511, maxY + marginY)
        }
    }

    /**
     * Shared by both axes: a row counts as available only when it has a geometry, and column is
     * always 0 with no probing.
     */
    private abstract inner class MapAxisModel: AbstractAxisModel<Row>() {
        override fun isAvailable(row: Int): Boolean = geoReferencingService!!.getGeometry(this@DefaultDradaRexModel.getObject(row)) != null

        override val rowCount: Int
            get() = dataFrame!!.rowCount

        override val probing: SingleSelection<Row>?
            get() = null

        override val column: Int
            get() = 0
    }
}
