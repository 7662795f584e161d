// Stand-in for the maker's org.molap.dataframe library: a table of rows by columns, and an
// in-memory one.
package org.molap.dataframe

/**
 * Rows under keys of type R, columns of type C, values of type V. Frames compare by identity.
 */
interface DataFrame<R, C, V> {
    val rowCount: Int

    /** The key of the row at the index (0 until rowCount). */
    fun getRowKey(index: Int): R

    fun columns(): Iterable<C>

    fun getColumnClass(column: C): Class<*>

    fun getColumnName(column: C): String?

    fun getValueAt(row: R, column: C): V?
}

/**
 * A frame over lists: row keys are the row indices, each row lists its values in column order,
 * and a column's name is its toString().
 */
class DefaultDataFrame<C>(
    private val columns: List<C>,
    private val columnClasses: List<Class<*>>,
    private val rows: List<List<Any?>>
) : DataFrame<Int, C, Any?> {
    private val columnIndices = columns.withIndex().associate { it.value to it.index }

    override val rowCount: Int
        get() = rows.size

    override fun getRowKey(index: Int): Int = index

    override fun columns(): Iterable<C> = columns

    override fun getColumnClass(column: C): Class<*> = columnClasses[columnIndices.getValue(column)]

    override fun getColumnName(column: C): String? = column.toString()

    override fun getValueAt(row: Int, column: C): Any? = rows[row][columnIndices.getValue(column)]
}
