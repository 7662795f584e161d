/*
 * Checks how the model derives world bounds from its rows and how it reacts when the
 * geo-referencing changes. The third test counts listener calls, so that both an edit to the
 * current service and the assignment of a new one are seen to notify listeners and recompute the
 * axes.
 */
package com.dradarex

import com.dradarex.georeferencing.LatLonGeoReferencingService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelTest {
    @Test
    fun boundsCarryAFivePercentMarginClampedToTheWorld() {
        val model = modelOf(placesFrame(10.0 to 10.0, 30.0 to 30.0))
        // Rows at 10..30 span 20 degrees, and 5% of that is 1, so both axes run from 9 to 31.
        assertEquals(9.0, model.xAxisModel!!.minimum, 1e-9)
        assertEquals(31.0, model.xAxisModel!!.maximum, 1e-9)
        assertEquals(9.0, model.yAxisModel!!.minimum, 1e-9)
        assertEquals(31.0, model.yAxisModel!!.maximum, 1e-9)

        val wide = modelOf(placesFrame(-85.0 to -179.0, 85.0 to 179.0))
        // Longitudes -179..179 widen by 17.9 to about ±196.9 and clamp to ±180; latitudes widen to
        // ±93.5 and clamp to the Mercator limit ±85.0511.
        assertEquals(-180.0, wide.minX)
        assertEquals(180.0, wide.maxX)
        assertEquals(-85.0511, wide.minY)
        assertEquals(85.0511, wide.maxY)
    }

    @Test
    fun defaultBoundsStandWhenNoRowHasAGeometry() {
        val model = modelOf(placesFrame())
        assertEquals(-180.0, model.minX)
        assertEquals(85.0511, model.maxY)
    }

    @Test
    fun aChangeOfGeoReferencingReachesTheListenersWithNewBounds() {
        val frame = placesFrame(10.0 to 10.0, 30.0 to 30.0)
        val model = modelOf(frame)
        var heard = 0
        model.addDradaRexListener(object : DradaRexListener {
            override fun dradaRexChanged() {
                heard++
            }
        })
        val service = model.geoReferencingService as LatLonGeoReferencingService<Int, String>
        // Reading the longitude as latitude too moves the rows onto the diagonal of x.
        service.latIndex = "Longitude"
        assertEquals(1, heard)

        model.geoReferencingService = LatLonGeoReferencingService(placesFrame(0.0 to 0.0, 10.0 to 20.0))
        assertEquals(2, heard)
        // The new rows' longitudes 0..20 gain the 1-degree margin, giving -1..21.
        assertEquals(-1.0, model.xAxisModel!!.minimum, 1e-9)
        assertEquals(21.0, model.xAxisModel!!.maximum, 1e-9)
        // The axes read the rows from the new service too.
        assertEquals(listOf(20.0, 10.0), listOf(model.xAxisModel!!.getValue(1), model.yAxisModel!!.getValue(1)))
    }
}
