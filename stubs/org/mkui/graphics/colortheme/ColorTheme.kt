// Stand-in for the maker's org.mkui.graphics.colortheme library: the colours a view draws with,
// in a light and a dark variant.
package org.mkui.graphics.colortheme

import java.awt.Color
import org.mkui.canvas.Palette

abstract class ColorTheme(
    val isDark: Boolean,
    var background: Color,
    val foreground: Color,
    val selection: Color,
    val probing: Color,
    /** For rows that are filtered out. */
    val ghostedPalette: Palette,
    /** For visible rows. */
    val visiblePalette: Palette
)

class LightColorTheme : ColorTheme(
    isDark = false,
    background = Color.WHITE,
    foreground = Color.BLACK,
    selection = Color(255, 140, 0),
    probing = Color(220, 20, 60),
    ghostedPalette = Palette(listOf(Color(150, 150, 150, 60), Color(150, 150, 150, 120))),
    visiblePalette = Palette(listOf(Color(30, 90, 200, 90), Color(30, 90, 200, 190)))
)

class DarkColorTheme : ColorTheme(
    isDark = true,
    background = Color(30, 30, 30),
    foreground = Color.WHITE,
    selection = Color(255, 215, 0),
    probing = Color(255, 80, 80),
    ghostedPalette = Palette(listOf(Color(120, 120, 120, 60), Color(120, 120, 120, 120))),
    visiblePalette = Palette(listOf(Color(90, 170, 255, 90), Color(90, 170, 255, 190)))
)
