// Stand-in for the org.locationtech.jts.legacy library (not part of jts-core 1.20.0): the
// java.lang.Math functions the view imports, handed on to kotlin.math and java.lang.Math.
package org.locationtech.jts.legacy

import kotlin.math.ln
import kotlin.math.pow

object Math {
    /** Natural logarithm. */
    fun log(x: Double): Double = ln(x)

    fun max(a: Int, b: Int): Int = kotlin.math.max(a, b)

    fun min(a: Int, b: Int): Int = kotlin.math.min(a, b)

    fun pow(base: Double, exponent: Double): Double = base.pow(exponent)

    /** The closest Long, halves rounded up. */
    fun round(x: Double): Long = java.lang.Math.round(x)
}
