// Stand-in for the maker's org.mkui.component library: a control that is shown through a native
// (Swing/AWT) component.
package org.mkui.component

interface CPComponent {
    val nativeComponent: java.awt.Component
}
