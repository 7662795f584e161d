package com.dradarex

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier
import org.mkui.geom.AffineTransform
import org.mkui.geom.GeneralPath
import org.mkui.geom.PathIterator
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle2D
import org.mkui.geom.Shape
import java.awt.geom.Path2D

/**
 * Turns JTS geometries into screen shapes: a point into an empty rectangle at its screen position,
 * a line into a path, a polygon into a PolygonIShape with its holes, and multi-geometries and
 * collections into one shape of their parts. Lines and polygons are first simplified to
 * `resolution` divided by the converter's scale, in model units.
 */
class Geometry2Shape(private val converter: PointConverter, private val resolution: Double) {

    interface PointConverter {
        fun getScale(): Double

        fun toViewPoint(modelCoordinate: Coordinate?): Point2D
    }

    fun toShape(geometry: Geometry): Shape? {
        return when (geometry) {
            is Point -> if (geometry.isEmpty) null else converter.toViewPoint(geometry.coordinate).let { Rectangle2D.Double(it.x, it.y, 0.0, 0.0) }
            is GeometryCollection -> (0 until geometry.numGeometries).mapNotNull { toShape(geometry.getGeometryN(it)) }.let { if (it.isEmpty()) null else ShapeCollection(it) }
            else -> {
                val simplified = DouglasPeuckerSimplifier.simplify(geometry, resolution / converter.getScale())
                when (simplified) {
                    is Polygon -> if (simplified.isEmpty) null else PolygonIShape(toView(simplified.exteriorRing.coordinates), (0 until simplified.numInteriorRing).map { toView(simplified.getInteriorRingN(it).coordinates) })
                    is LineString -> if (simplified.isEmpty) null else toView(simplified.coordinates).let { points ->
                        GeneralPath(Path2D.Double().apply {
                            moveTo(points[0].x, points[0].y)
                            for (p in points.drop(1)) lineTo(p.x, p.y)
                        })
                    }
                    else -> toShape(simplified)
                }
            }
        }
    }

    private fun toView(coordinates: Array<Coordinate>): Array<Coordinate> {
        return Array(coordinates.size) { converter.toViewPoint(coordinates[it]).let { p -> Coordinate(p.x, p.y) } }
    }

    /**
     * The parts of a multi-geometry or collection: a point is inside when it is inside a part.
     */
    private class ShapeCollection(private val parts: List<Shape>) : Shape {
        override fun getBounds2D(): Rectangle2D {
            val r = parts.map { it.getBounds2D().toAwt() }.reduce { a, b -> a.createUnion(b) }
            return Rectangle2D.Double(r.x, r.y, r.width, r.height)
        }

        override fun contains(p: Point2D): Boolean = parts.any { it.contains(p) }

        override fun intersects(r: Rectangle2D): Boolean = parts.any { it.intersects(r) }

        override fun getPathIterator(): PathIterator = getPathIterator(null)

        override fun getFlattenPathIterator(flatness: Double): PathIterator = getPathIterator()

        override fun getPathIterator(at: AffineTransform?): PathIterator = ShapeCollectionPathIterator(parts, at)
    }
}
