package com.dradarex.georeferencing

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.Point
import org.mkui.component.CPComponent
import org.molap.dataframe.DataFrame

/**
 * Takes each row's geometry from the first column of the frame whose values are JTS geometries.
 */
class GeometryGeoReferencingService<R, C>(private val dataFrame: DataFrame<R, C, *>) : AbstractGeoReferencingService<R>() {
    private val geometryColumn: C? = dataFrame.columns().firstOrNull { Geometry::class.java.isAssignableFrom(dataFrame.getColumnClass(it)) }

    override fun isValid(): Boolean = geometryColumn != null

    override val editor: CPComponent?
        get() = null

    /**
     * Looked at once: the view asks for every row it draws.
     */
    private val pointGeometry = (0 until dataFrame.rowCount).all { getGeometry(dataFrame.getRowKey(it)).let { g -> g == null || g is Point } }

    override fun isPointGeometry(): Boolean = pointGeometry

    override fun getGeometry(row: R): Geometry? {
        return geometryColumn?.let { dataFrame.getValueAt(row, it) as? Geometry }
    }
}
