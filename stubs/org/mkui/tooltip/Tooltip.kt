// Stand-in for the maker's org.mkui.tooltip library: a tooltip that sizes and paints itself.
package org.mkui.tooltip

import com.daltevex.common.geom.Dimension
import org.mkui.geom.Point
import org.mkui.graphics.IGraphics

interface Tooltip<Row> {
    /**
     * The anchor in the view's screen coordinates.
     */
    val desiredLocation: Point?

    fun computePreferredSize(graphics: IGraphics): Dimension

    /**
     * Paints at the origin of [graphics] within [size] and returns the size used.
     */
    fun paint(graphics: IGraphics, size: Dimension): Dimension
}
