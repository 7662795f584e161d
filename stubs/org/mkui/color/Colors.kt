// Stand-in for the maker's org.mkui.color library: colour construction (colours are
// java.awt.Color).
package org.mkui.color

import java.awt.Color

fun colorOf(r: Int, g: Int, b: Int, a: Int): Color = Color(r, g, b, a)

fun colorOf(r: UInt, g: UInt, b: UInt, a: UInt): Color = Color(r.toInt(), g.toInt(), b.toInt(), a.toInt())

class MkColorFactory private constructor() {
    val gray: Color = Color.GRAY

    companion object {
        private val instance = MkColorFactory()

        fun getInstance(): MkColorFactory = instance
    }
}
