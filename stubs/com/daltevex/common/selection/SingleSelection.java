// Stand-in for the maker's com.daltevex.common.selection library: a selection of at most one
// element (Java, so that Kotlin reads `selected` as a property and calls `setSelected(x)` too).
package com.daltevex.common.selection;

public interface SingleSelection<T> {
    /** The selected element, or null when nothing is selected. */
    T getSelected();

    /** True when an element is selected. */
    boolean isActive();

    void addSingleSelectionListener(SingleSelectionListener<T> listener);
}
