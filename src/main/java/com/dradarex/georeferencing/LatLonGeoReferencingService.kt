/*
 * Turns each row of a data frame into a JTS point built from two columns that are picked by name
 * at construction. Detection first tries numeric columns named exactly Latitude/Lat and
 * Longitude/Lon, ignoring case. If either is still missing, it falls back to partial name matches
 * on every column. The columns can later be replaced through latIndex and lonIndex, which notify
 * listeners on change, and the service is valid only while both are set.
 */
package com.dradarex.georeferencing

import com.daltevex.common.crossplatform.CPHelper
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.mkui.component.CPComponent
import org.molap.dataframe.DataFrame
import java.util.Locale

class LatLonGeoReferencingService<R, C>(private val dataFrame: DataFrame<R, C, *>) : AbstractGeoReferencingService<R>() {
    private val geometryFactory = GeometryFactory()

    private var _latIndex: C? = null
    private var _lonIndex: C? = null

    var latIndex: C?
        get() = _latIndex
        set(value) {
            // This compares by identity, so assigning the same column object again sends no
            // notification.
            if (_latIndex !== value) {
                _latIndex = value
                notifyGeoReferencingServiceChanged()
            }
        }

    var lonIndex: C?
        get() = _lonIndex
        set(value) {
            if (_lonIndex !== value) {
                _lonIndex = value
                notifyGeoReferencingServiceChanged()
            }
        }

    /**
     * Detection writes the backing fields directly, so no notifications are sent during
     * construction.
     */
    init {
        for (c in dataFrame.columns()) {
            if (!CPHelper.getInstance().isNumericType(dataFrame.getColumnClass(c))) {
                continue
            }
            val name = dataFrame.getColumnName(c)!!
            if ("Longitude".equals(name, ignoreCase = true) || "Lon".equals(name, ignoreCase = true)) {
                _lonIndex = c
            }
            if ("Latitude".equals(name, ignoreCase = true) || "Lat".equals(name, ignoreCase = true)) {
                _latIndex = c
            }
            // Until both are set, a later matching column replaces an earlier one.
            if (_latIndex != null && _lonIndex != null) {
                break
            }
        }
        // Fall back to partial name matches on any column
        if (_lonIndex == null || _latIndex == null) {
            // This pass skips the numeric check and reassigns both fields, so a first-pass match
            // can be replaced; for example, a numeric "Lat" plus a text "Lon_code" column yields
            // Lat and Lon_code.
            for (c in dataFrame.columns()) {
                val name = dataFrame.getColumnName(c)!!
                if (name.lowercase(Locale.getDefault()).contains("longitude")) {
                    _lonIndex = c
                } else if (name.lowercase(Locale.getDefault()).startsWith("lon")) {
                    _lonIndex = c
                }
                if (name.lowercase(Locale.getDefault()).contains("latitude")) {
                    _latIndex = c
                } else if (name.lowercase(Locale.getDefault()).startsWith("lat")) {
                    _latIndex = c
                }
                if (_latIndex != null && _lonIndex != null) {
                    break
                }
            }
        }
    }

    override fun isValid(): Boolean {
        return latIndex != null && lonIndex != null
    }

    override val editor: CPComponent?
        get() = null

    override fun isPointGeometry(): Boolean {
        return true
    }

    override fun getGeometry(row: R): Geometry? {
        if (latIndex != null && lonIndex != null) {
            val lonValue = dataFrame.getValueAt(row, lonIndex!!)
            val latValue = dataFrame.getValueAt(row, latIndex!!)
            if (lonValue != null && latValue != null) {
                if (lonValue is Number && latValue is Number) {
                    // JTS takes x before y, so longitude goes first; null or non-numeric cells
                    // yield no geometry.
                    return geometryFactory.createPoint(Coordinate(lonValue.toDouble(), latValue.toDouble()))
                }
            }
        }
        return null
    }

    override fun toString(): String {
        return "Latitude/Longitude"
    }
}
