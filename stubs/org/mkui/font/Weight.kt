// Stand-in for the maker's org.mkui.font library: font weights.
package org.mkui.font

import java.awt.Font

enum class Weight {
    NORMAL,
    BOLD
}

fun deriveFontWeight(font: Font, weight: Weight): Font {
    val style = when (weight) {
        Weight.BOLD -> font.style or Font.BOLD
        Weight.NORMAL -> font.style and Font.BOLD.inv()
    }
    return font.deriveFont(style)
}
