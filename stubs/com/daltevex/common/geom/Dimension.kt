// Stand-in for the maker's com.daltevex.common.geom library: an integer size read as Int or Double.
package com.daltevex.common.geom

class Dimension(val iwidth: Int, val iheight: Int) {
    val width: Double
        get() = iwidth.toDouble()

    val height: Double
        get() = iheight.toDouble()
}
