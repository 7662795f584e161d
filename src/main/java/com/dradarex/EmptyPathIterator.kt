/*
 * An iterator that reports itself finished from the start, so callers looping on isDone read no
 * segments; next does nothing, while winding and segment queries throw.
 */
package com.dradarex

import org.mkui.geom.PathIterator

internal class EmptyPathIterator : PathIterator {
    override val windingRule: Int
        get() = throw UnsupportedOperationException()

    override val isDone: Boolean
        get() = done

    override operator fun next() {}

    override fun currentSegment(coords: FloatArray): Int {
        throw UnsupportedOperationException()
    }

    override fun currentSegment(coords: DoubleArray): Int {
        throw UnsupportedOperationException()
    }

    private val done = true
}
