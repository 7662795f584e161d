// Stand-in for the maker's org.mkui.geom library: shapes, path iterators, general paths and
// affine transforms, handed on to java.awt.geom.
package org.mkui.geom

import java.awt.geom.Path2D

interface Shape {
    val bounds: Rectangle2D
        get() = getBounds2D()

    fun getBounds2D(): Rectangle2D

    operator fun contains(p: Point2D): Boolean

    fun intersects(r: Rectangle2D): Boolean

    fun getPathIterator(): PathIterator

    fun getFlattenPathIterator(flatness: Double): PathIterator

    fun getPathIterator(at: AffineTransform?): PathIterator
}

interface PathIterator {
    val windingRule: Int
    val isDone: Boolean

    fun next()

    fun currentSegment(coords: FloatArray): Int

    fun currentSegment(coords: DoubleArray): Int

    companion object {
        const val WIND_EVEN_ODD = 0
        const val WIND_NON_ZERO = 1
        const val SEG_MOVETO = 0
        const val SEG_LINETO = 1
        const val SEG_QUADTO = 2
        const val SEG_CUBICTO = 3
        const val SEG_CLOSE = 4
    }
}

class AffineTransform(val transform: java.awt.geom.AffineTransform = java.awt.geom.AffineTransform())

/**
 * A path of straight and curved segments over a java.awt.geom.Path2D.
 */
class GeneralPath private constructor(private val path: Path2D.Double) : Shape {
    constructor(windingRule: Int, initialCapacity: Int) : this(Path2D.Double(windingRule, initialCapacity))

    constructor(shape: java.awt.Shape) : this(Path2D.Double(shape))

    fun append(pi: PathIterator, connect: Boolean) {
        val coords = DoubleArray(6)
        while (!pi.isDone) {
            when (pi.currentSegment(coords)) {
                PathIterator.SEG_MOVETO -> if (connect && path.currentPoint != null) path.lineTo(coords[0], coords[1]) else path.moveTo(coords[0], coords[1])
                PathIterator.SEG_LINETO -> path.lineTo(coords[0], coords[1])
                PathIterator.SEG_QUADTO -> path.quadTo(coords[0], coords[1], coords[2], coords[3])
                PathIterator.SEG_CUBICTO -> path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5])
                PathIterator.SEG_CLOSE -> path.closePath()
            }
            pi.next()
        }
    }

    override fun getBounds2D(): Rectangle2D = path.bounds2D.let { Rectangle2D.Double(it.x, it.y, it.width, it.height) }

    override fun contains(p: Point2D): Boolean = path.contains(p.x, p.y)

    fun intersects(x: Double, y: Double, w: Double, h: Double): Boolean = path.intersects(x, y, w, h)

    override fun intersects(r: Rectangle2D): Boolean = path.intersects(r.toAwt())

    override fun getPathIterator(): PathIterator = getPathIterator(null)

    override fun getFlattenPathIterator(flatness: Double): PathIterator = AwtPathIterator(path.getPathIterator(null, flatness))

    override fun getPathIterator(at: AffineTransform?): PathIterator = AwtPathIterator(path.getPathIterator(at?.transform))

    private class AwtPathIterator(private val pi: java.awt.geom.PathIterator) : PathIterator {
        override val windingRule: Int
            get() = pi.windingRule
        override val isDone: Boolean
            get() = pi.isDone

        override fun next() = pi.next()

        override fun currentSegment(coords: FloatArray): Int = pi.currentSegment(coords)

        override fun currentSegment(coords: DoubleArray): Int = pi.currentSegment(coords)
    }

    companion object {
        /**
         * The shape as a java.awt.Shape, for drawing with Graphics2D.
         */
        fun toAwt(shape: Shape): java.awt.Shape {
            if (shape is Rectangle2D) return shape.toAwt()
            val path = GeneralPath(shape.getPathIterator().windingRule, 16)
            path.append(shape.getPathIterator(), false)
            return path.path
        }
    }
}
