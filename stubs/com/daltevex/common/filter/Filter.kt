// Stand-in for the maker's com.daltevex.common.filter library: which rows are filtered out.
package com.daltevex.common.filter

import java.util.concurrent.CopyOnWriteArrayList

interface FilterListener<T> {
    fun filterChanged(filter: Filter<T>)
}

interface Filter<T> {
    /** True when the row is filtered out. */
    fun isFiltered(row: T): Boolean

    fun addFilterListener(listener: FilterListener<T>)
}

/**
 * A filter that holds the rows filtered out and tells its listeners of every change.
 */
class SimpleFilter<T> : Filter<T> {
    private val filtered = HashSet<T>()
    private val listeners = CopyOnWriteArrayList<FilterListener<T>>()

    override fun isFiltered(row: T): Boolean = row in filtered

    fun setFiltered(row: T, filtered: Boolean) {
        val changed = if (filtered) this.filtered.add(row) else this.filtered.remove(row)
        if (changed) {
            listeners.forEach { it.filterChanged(this) }
        }
    }

    override fun addFilterListener(listener: FilterListener<T>) {
        listeners.add(listener)
    }
}
