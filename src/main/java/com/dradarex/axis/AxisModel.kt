package com.dradarex.axis

import com.daltevex.common.selection.SingleSelection

/**
 * One axis of the map: its bounds in world units and the value of each row on it.
 */
interface AxisModel<Row> {
    val name: String

    val minimum: Double

    val maximum: Double

    fun getValue(row: Int): Double

    fun isAvailable(row: Int): Boolean

    val rowCount: Int

    val probing: SingleSelection<Row>?

    val column: Int
}

abstract class AbstractAxisModel<Row> : AxisModel<Row>
