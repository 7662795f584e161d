/*
 * Tests polygon geometry end to end and in parts. A frame with a JTS Geometry column gets a
 * geometry-based geo-referencing service, the Swing view paints its polygons with the holes left
 * empty, and point and rectangle hit tests ignore those holes. The second test drives the shape
 * classes directly: a polygon shape with an inner ring, and the converter joining the parts of a
 * multipolygon and turning a point into a rectangle.
 */
package com.dradarex

import com.dradarex.AbstractDradaRexView.Companion.lat2y
import com.dradarex.georeferencing.GeometryGeoReferencingService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.mkui.geom.GeneralPath
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle2D
import org.molap.dataframe.DefaultDataFrame

class ShapesTest {
    private val factory = GeometryFactory()

    /**
     * Pairs consecutive values of a flat x, y list into JTS coordinates, so the list needs an even
     * length.
     */
    private fun coordinates(vararg xy: Double) = xy.toList().chunked(2).map { Coordinate(it[0], it[1]) }.toTypedArray()

    private fun polygon(shell: DoubleArray, vararg holes: DoubleArray) =
        factory.createPolygon(factory.createLinearRing(coordinates(*shell)), holes.map { factory.createLinearRing(coordinates(*it)) }.toTypedArray())

    private fun square(x0: Double, y0: Double, x1: Double, y1: Double) = doubleArrayOf(x0, y0, x1, y0, x1, y1, x0, y1, x0, y0)

    @Test
    fun polygonsOfAGeometryColumnAreDrawnAndHitTestedWithoutTheirHoles() {
        // Polygon 0 has a hole near polygon 1, whose centroid is nearer the hole than polygon 0's.
        val withHole = polygon(square(0.0, 0.0, 20.0, 20.0), square(12.0, 5.0, 19.0, 15.0))
        val small = polygon(square(21.0, 8.0, 25.0, 12.0))
        val frame = DefaultDataFrame(listOf("name", "shape"), listOf(String::class.java, Geometry::class.java), listOf(listOf("a", withHole), listOf("b", small)))
        val model = modelOf(frame)
        assertTrue(model.geoReferencingService is GeometryGeoReferencingService<*, *>)
        val view = viewOf(model)
        view.drawTiles.value = false
        // Maps longitude and latitude to whole pixels, with latitude passed through lat2y first
        // because the view's y axis is Mercator y.
        fun screen(lon: Double, lat: Double) = view.screenTransform.run { x.worldToScreen(lon).toInt() to y.worldToScreen(lat2y(lat)).toInt() }
        // Probe points: (6,10) lies in polygon 0's ring, (17,10) inside its hole, and (23,10)
        // inside the small polygon.
        val ring = screen(6.0, 10.0)
        val hole = screen(17.0, 10.0)
        val inSmall = screen(23.0, 10.0)

        val image = paint(view)
        // Pixel (1,1) is away from every polygon, so it gives the background colour.
        val background = image.colorAt(1, 1)
        assertNotEquals(background, image.colorAt(ring.first, ring.second))
        assertEquals(background, image.colorAt(hole.first, hole.second))
        assertEquals(image.colorAt(ring.first, ring.second), image.colorAt(inSmall.first, inSmall.second))

        assertEquals(0, view.getClosestRow(ring.first, ring.second))
        assertEquals(1, view.getClosestRow(inSmall.first, inSmall.second))
        assertEquals(1, view.getClosestRow(hole.first, hole.second))

        // The rectangle is given in world units, with y as lat2y(lat) and the height in Mercator
        // units, and is converted to screen coordinates before getRows.
        fun rows(lon: Double, lat: Double, w: Double, h: Double) = view.getRows(view.worldToScreen(Rectangle2D.Double(lon, lat2y(lat), w, h)))
        // The rectangles straddle the edges at longitudes 20 and 21. One lying only past 20.5 hits
        // the small polygon, one near latitude 17 hits only polygon 0, one spanning 19.5..21.5 at
        // latitudes 9..11 hits both, and one inside the 20..21 gap hits neither.
        assertEquals(listOf(1), rows(20.5, 9.0, 1.0, 2.0))
        assertEquals(listOf(0), rows(19.5, 17.0, 1.0, 2.0))
        assertEquals(listOf(0, 1), rows(19.5, 9.0, 2.0, 2.0))
        assertEquals(listOf<Int>(), rows(20.2, 16.0, 0.6, 2.0))

        // A selected polygon is filled in the selection colour, or only outlined.
        model.selection.setSelectedElement(0)
        assertEquals(view.colorTheme.value.selection, paint(view).colorAt(ring.first, ring.second))
        model.fillSelected.value = false
        assertEquals(image.colorAt(ring.first, ring.second), paint(view).colorAt(ring.first, ring.second))
    }

    @Test
    fun polygonShapesExcludeTheirHolesAndMultiPolygonsJoinTheirParts() {
        // A 10 by 10 square with a 2 by 2 hole at its centre.
        val shape = PolygonIShape(coordinates(*square(0.0, 0.0, 10.0, 10.0)), listOf(coordinates(*square(4.0, 4.0, 6.0, 6.0))))
        assertTrue(Point2D.Double(2.0, 2.0) in shape)
        assertFalse(Point2D.Double(5.0, 5.0) in shape)
        assertFalse(Point2D.Double(11.0, 5.0) in shape)
        // The rectangle from 9 to 11 overlaps the square's corner, while one at x 11..13 lies
        // wholly outside it.
        assertTrue(shape.intersects(Rectangle2D.Double(9.0, 9.0, 2.0, 2.0)))
        assertFalse(shape.intersects(Rectangle2D.Double(11.0, 0.0, 2.0, 2.0)))
        // Filled as drawn: the hole stays empty.
        val awt = GeneralPath.toAwt(shape)
        assertTrue(awt.contains(2.0, 2.0) && !awt.contains(5.0, 5.0))
        assertEquals(java.awt.geom.Rectangle2D.Double(0.0, 0.0, 10.0, 10.0), awt.bounds2D)

        // Model coordinates to view coordinates doubled, with nothing to simplify away.
        val converter = Geometry2Shape(object : Geometry2Shape.PointConverter {
            override fun getScale() = 1.0
            override fun toViewPoint(modelCoordinate: Coordinate?) = Point2D.Double(modelCoordinate!!.x * 2, modelCoordinate.y * 2)
        }, 0.01)
        val parts = factory.createMultiPolygon(arrayOf(polygon(square(0.0, 0.0, 1.0, 1.0)), polygon(square(3.0, 0.0, 4.0, 1.0))))
        val joined = converter.toShape(parts)!!
        // The parts at x 0..1 and 3..4 double to 0..2 and 6..8, so (4,1) falls in the gap between
        // them.
        assertTrue(Point2D.Double(1.0, 1.0) in joined && Point2D.Double(7.0, 1.0) in joined)
        assertFalse(Point2D.Double(4.0, 1.0) in joined)
        assertTrue(joined.intersects(Rectangle2D.Double(6.5, 0.5, 1.0, 1.0)))
        assertEquals(java.awt.geom.Rectangle2D.Double(0.0, 0.0, 8.0, 2.0), GeneralPath.toAwt(joined).bounds2D)
        // A point converts to a zero-size rectangle at its doubled coordinates.
        val point = converter.toShape(factory.createPoint(Coordinate(1.5, 2.5))) as Rectangle2D
        assertEquals(listOf(3.0, 5.0, 0.0, 0.0), listOf(point.x, point.y, point.width, point.height))
    }
}
