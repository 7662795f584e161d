// Stand-in for the maker's com.daltevex.common.selection library: the listener and event types
// and the in-memory selections. Both selections tell their listeners of every change.
package com.daltevex.common.selection

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class SingleSelectionEvent<T>(val source: SingleSelection<T>, val oldSelected: T?, val newSelected: T?)

interface SingleSelectionListener<T> {
    fun selectionChanged(event: SingleSelectionEvent<T>)
}

interface SelectionListener<T> {
    fun selectionChanged(selection: MutableSelection<T>)
}

class SimpleSingleSelection<T> : MutableSingleSelection<T> {
    private var selected: T? = null
    private val listeners = CopyOnWriteArrayList<SingleSelectionListener<T>>()

    override fun getSelected(): T? = selected

    override fun isActive(): Boolean = selected != null

    override fun setSelected(selected: T?) {
        val old = this.selected
        if (old != selected) {
            this.selected = selected
            val event = SingleSelectionEvent(this, old, selected)
            listeners.forEach { it.selectionChanged(event) }
        }
    }

    override fun clearSelection() = setSelected(null)

    override fun addSingleSelectionListener(listener: SingleSelectionListener<T>) {
        listeners.add(listener)
    }
}

class SimpleSelection<T> : MutableSelection<T> {
    private val selected = LinkedHashSet<T>()
    private val listeners = CopyOnWriteArrayList<SelectionListener<T>>()

    override fun isSelected(element: T?): Boolean = selected.contains(element)

    override fun getSelectedCount(): Int = selected.size

    override fun getSelectedElements(): Set<T> = Collections.unmodifiableSet(selected)

    override fun clearSelection() = change { clear() }

    override fun setSelectedElement(element: T) = change { clear(); add(element) }

    override fun setSelectedElements(vararg elements: T) = change { clear(); addAll(elements) }

    override fun setSelectedState(element: T, selected: Boolean) = change { if (selected) add(element) else remove(element) }

    override fun setSelectedIterable(elements: Iterable<T>) = change { clear(); addAll(elements) }

    override fun setSelectedIterableState(elements: Iterable<T>, selected: Boolean) =
        change { if (selected) addAll(elements) else removeAll(elements.toSet()) }

    override fun addSelectionListener(listener: SelectionListener<T>) {
        listeners.add(listener)
    }

    /**
     * Applies the edit and tells the listeners when the set of selected elements differs after it.
     */
    private fun change(edit: MutableSet<T>.() -> Unit) {
        val before = LinkedHashSet(selected)
        selected.edit()
        if (before != selected) {
            listeners.forEach { it.selectionChanged(this) }
        }
    }
}
