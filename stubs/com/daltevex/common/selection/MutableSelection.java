// Stand-in for the maker's com.daltevex.common.selection library: a set of selected elements
// (Java, so that element parameters accept null from Kotlin).
package com.daltevex.common.selection;

import java.util.Set;

public interface MutableSelection<T> {
    boolean isSelected(T element);

    int getSelectedCount();

    /** The selected elements, read-only, in the order they were selected. */
    Set<T> getSelectedElements();

    void clearSelection();

    /** Makes the element the only selected one. */
    void setSelectedElement(T element);

    /** Makes these elements the only selected ones. */
    @SuppressWarnings("unchecked")
    void setSelectedElements(T... elements);

    /** Adds the element to the selection, or removes it. */
    void setSelectedState(T element, boolean selected);

    /** Makes these elements the only selected ones. */
    void setSelectedIterable(Iterable<T> elements);

    /** Adds these elements to the selection, or removes them. */
    void setSelectedIterableState(Iterable<T> elements, boolean selected);

    void addSelectionListener(SelectionListener<T> listener);
}
