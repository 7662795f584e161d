package com.dradarex

import org.mkui.geom.AffineTransform
import org.mkui.geom.PathIterator
import org.mkui.geom.Shape

/**
 * One path iterator over several shapes in turn, such as the rings of a polygon; null entries are
 * passed over.
 */
class ShapeCollectionPathIterator(shapes: List<Shape?>, private val at: AffineTransform? = null) : PathIterator {
    private val iterators = shapes.filterNotNull().map { it.getPathIterator(at) }.filter { !it.isDone }
    private var index = 0

    override val windingRule: Int
        get() = if (iterators.isEmpty()) PathIterator.WIND_EVEN_ODD else iterators[0].windingRule

    override val isDone: Boolean
        get() = index >= iterators.size

    override fun next() {
        iterators[index].next()
        if (iterators[index].isDone) {
            index++
        }
    }

    override fun currentSegment(coords: FloatArray): Int = iterators[index].currentSegment(coords)

    override fun currentSegment(coords: DoubleArray): Int = iterators[index].currentSegment(coords)
}
