// Stand-in for the maker's com.daltevex.common.selection library: a single selection that can be
// changed.
package com.daltevex.common.selection;

public interface MutableSingleSelection<T> extends SingleSelection<T> {
    /** Selects the element; null clears the selection. */
    void setSelected(T selected);

    void clearSelection();
}
