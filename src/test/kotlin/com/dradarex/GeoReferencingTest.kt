/*
 * Checks how the lat/lon service finds its columns and builds points, and that it notifies
 * listeners only when the column really changes. Also checks which default service the factory
 * returns for frames with lat/lon columns, with a geometry column, or with neither.
 */
package com.dradarex

import com.dradarex.georeferencing.DefaultGeoReferencingServiceFactory
import com.dradarex.georeferencing.GeoReferencingServiceListener
import com.dradarex.georeferencing.GeometryGeoReferencingService
import com.dradarex.georeferencing.LatLonGeoReferencingService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Point
import org.molap.dataframe.DefaultDataFrame

class GeoReferencingTest {
    /**
     * This class token is the column class of the numeric columns.
     */
    private val numbers = Double::class.java

    @Test
    fun latLonFindsColumnsByExactNameAndGivesPoints() {
        val frame = DefaultDataFrame(listOf("LAT", "lon", "name"), listOf(numbers, numbers, String::class.java),
            listOf(listOf(10.0, 20.0, "a"), listOf(null, 20.0, "b")))
        val service = LatLonGeoReferencingService(frame)
        assertTrue(service.isValid())
        // A point takes longitude as x and latitude as y, so lon 20 and LAT 10 give the point (20,
        // 10).
        val point = service.getGeometry(0) as Point
        assertEquals(20.0, point.x)
        assertEquals(10.0, point.y)
        // A row with no latitude gets no geometry.
        assertNull(service.getGeometry(1))
    }

    @Test
    fun latLonFallsBackToPartialNamesAndRejectsNonNumericValues() {
        // The exact pass needs numeric columns, so text columns are found only by the fallback.
        val frame = DefaultDataFrame(listOf("Latitude (deg)", "longish"), listOf(String::class.java, String::class.java),
            listOf(listOf(1.0, 2.0), listOf("north", 2.0)))
        val service = LatLonGeoReferencingService(frame)
        // latIndex and lonIndex hold the names of the chosen columns.
        assertEquals("Latitude (deg)", service.latIndex)
        assertEquals("longish", service.lonIndex)
        assertTrue(service.getGeometry(0) is Point)
        assertNull(service.getGeometry(1))
    }

    @Test
    fun latLonTellsListenersOfAColumnChange() {
        val frame = DefaultDataFrame(listOf("lat", "lon", "lat2"), listOf(numbers, numbers, numbers), listOf(listOf(1.0, 2.0, 3.0)))
        val service = LatLonGeoReferencingService(frame)
        var changes = 0
        service.addGeoReferencingServiceListener(object : GeoReferencingServiceListener {
            override fun geoReferencingServiceChanged() {
                changes++
            }
        })
        // Switching the latitude column to lat2 fires once, and the point's y becomes 3; setting
        // the same column again fires nothing.
        service.latIndex = "lat2"
        assertEquals(1, changes)
        assertEquals(3.0, service.getGeometry(0)!!.coordinate.y)
        service.latIndex = "lat2"
        assertEquals(1, changes)
    }

    @Test
    fun factoryPicksLatLonThenGeometryAndIsCachedPerFrame() {
        val latLon = DefaultDataFrame(listOf("lat", "lon"), listOf(numbers, numbers), listOf(listOf(1.0, 2.0)))
        val factory = DefaultGeoReferencingServiceFactory.getInstance(latLon)
        // The same frame yields the same factory instance.
        assertSame(factory, DefaultGeoReferencingServiceFactory.getInstance(latLon))
        assertTrue(factory.getDefault() is LatLonGeoReferencingService<*, *>)

        val point = GeometryFactory().createPoint(Coordinate(2.0, 1.0))
        val geometries = DefaultDataFrame(listOf("shape"), listOf(Geometry::class.java), listOf(listOf(point)))
        // A frame whose only column holds JTS geometries defaults to the geometry service.
        val geometryDefault = DefaultGeoReferencingServiceFactory.getInstance(geometries).getDefault()
        assertTrue(geometryDefault is GeometryGeoReferencingService<*, *>)

        val neither = DefaultDataFrame(listOf("name"), listOf(String::class.java), listOf(listOf("x")))
        val fallback = DefaultGeoReferencingServiceFactory.getInstance(neither).getDefault()
        // With neither kind of column, the default is still a lat/lon service, but it reports
        // itself as not valid.
        assertTrue(fallback is LatLonGeoReferencingService<*, *>)
        assertFalse(fallback.isValid())
    }
}
