// Stand-in for the maker's org.mkui.graphics.pressure library: the pressure curve a density layer
// is given. The stand-in canvas paints density layers in one palette colour, so it has no members.
package org.mkui.graphics.pressure

class LinearPressure
