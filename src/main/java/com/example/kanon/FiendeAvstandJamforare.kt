/*
 * Orders enemies by straight-line distance from a fixed point, nearest first, using hypot.
 */
package com.example.kanon

import kotlin.math.hypot

class FiendeAvstandJamforare(private val cx: Float, private val cy: Float) : Comparator<Fiende> {
    /**
     * Enemies at equal distance compare as 0, so their order is left to the caller's sort.
     */
    override fun compare(a: Fiende, b: Fiende): Int = compareValues(
        hypot(cx - a.x, cy - a.y),
        hypot(cx - b.x, cy - b.y)
    )
}
