/*
 * Presents a JTS polygon, given as shell and hole coordinate rings, as a Shape by turning each
 * ring into an even-odd GeneralPath through the inner PolygonPath iterator. Point containment
 * checks the shell, then rejects points inside any hole, while bounds and rectangle intersection
 * use the shell alone. Path iteration hands the shell followed by the holes to
 * ShapeCollectionPathIterator. The no-argument constructor leaves shell and holes null, so queries
 * that use them throw.
 */
package com.dradarex

import org.locationtech.jts.geom.Coordinate
import org.mkui.geom.AffineTransform
import org.mkui.geom.GeneralPath
import org.mkui.geom.PathIterator
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle2D
import org.mkui.geom.Shape

class PolygonIShape : Shape {

    private val shell: GeneralPath?
    private var holes: MutableList<GeneralPath>? = mutableListOf()

    constructor () {
        shell = null
        holes = null
    }

    constructor (shellVertices: Array<Coordinate>, holeVerticesCollection: Collection<Array<Coordinate>>) {
        this.shell = toPolygon(shellVertices)
        for (holeVertices in holeVerticesCollection) {
            holes!!.add(toPolygon(holeVertices))
        }
    }

    /**
     * Compute a [GeneralPath] object for linear ring.
     * @return GeneralPath object
     */
    fun toPolygon(coordinates: Array<Coordinate>): GeneralPath {
        val numPoints = coordinates.size
        // The coordinate count is passed as the path's initial capacity, and even-odd winding
        // matches the rule PolygonPath reports.
        val shape = GeneralPath(PathIterator.WIND_EVEN_ODD, numPoints)

        val pi = PolygonPath(coordinates)
        // Passing false keeps the ring as its own subpath, starting with its own move-to instead
        // of joining earlier segments.
        shape.append(pi, false)

        return shape
    }

    override fun getBounds2D(): Rectangle2D {
        return shell!!.getBounds2D()
    }



    fun contains(x: Double, y: Double): Boolean {
        throw UnsupportedOperationException("Method contains() not yet implemented.")
    }

    override operator fun contains(p: Point2D): Boolean {
        // A point counts as inside only when the shell holds it and no hole does, so a point
        // within a hole returns false even though the shell contains it.
        if (shell!!.contains(p)) {
            for (hole in holes!!) {
                if (hole.contains(p)) return false
            }
            return true
        } else return false
    }

    fun intersects(x: Double, y: Double, w: Double, h: Double): Boolean {
        return shell!!.intersects(x, y, w, h)
    }

    override fun intersects(r: Rectangle2D): Boolean {
        return shell!!.intersects(r)
    }

    fun contains(x: Double, y: Double, w: Double, h: Double): Boolean {
        throw UnsupportedOperationException("Method contains() not yet implemented.")
    }

    operator fun contains(r: Rectangle2D?): Boolean {
        throw UnsupportedOperationException("Method contains() not yet implemented.")
    }

    override fun getPathIterator(): PathIterator {
        // The shell goes first, so the combined iterator emits the outer ring before the hole
        // rings.
        val rings = mutableListOf<GeneralPath?>(shell)
        rings.addAll(holes!!)
        return ShapeCollectionPathIterator(rings)
    }

    override fun getFlattenPathIterator(flatness: Double): PathIterator {
        return getPathIterator()
    }

    override fun getPathIterator(at: AffineTransform?): PathIterator {
        val rings = mutableListOf<GeneralPath?>(shell)
        rings.addAll(holes!!)
        return ShapeCollectionPathIterator(rings, at)
    }

    /**
     * Emits one segment per coordinate: index 0 is a move-to, the last index is a close, and every
     * index between is a line-to. Five coordinates give a move, three line-tos and a close. With
     * one coordinate the close case is tested first, so the only segment is a close.
     */
    inner class PolygonPath(coordinates: Array<Coordinate>): PathIterator{
        private val coords = coordinates
        private val numPoints = coords.size
        private var iterate = 0

        private val segType: Int
            get() = when {
                iterate == numPoints - 1 -> PathIterator.SEG_CLOSE
                iterate == 0 -> PathIterator.SEG_MOVETO
                else -> PathIterator.SEG_LINETO
            }

        override val windingRule: Int
            get() = PathIterator.WIND_EVEN_ODD

        override val isDone: Boolean
            get() = iterate >= numPoints

        override fun next() {
            iterate++
        }

        /**
         * Only slots 0 and 1 are written, and a close segment still carries the last coordinate's
         * values.
         */
        override fun currentSegment(coords: DoubleArray): Int {
            coords[0] = this.coords[iterate].x
            coords[1] = this.coords[iterate].y
            return segType
        }

        override fun currentSegment(coords: FloatArray): Int {
            coords[0] = this.coords[iterate].x.toFloat()
            coords[1] = this.coords[iterate].y.toFloat()
            return segType
        }
    }
}
