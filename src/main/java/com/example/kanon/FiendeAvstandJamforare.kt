package com.example.kanon

import kotlin.comparisons.compareValues

/**
 * Sorts enemies nearest first by straight-line distance to (cx, cy).
 */
class FiendeAvstandJamforare(private val cx: Float, private val cy: Float) : Comparator<Fiende> {
    override fun compare(a: Fiende, b: Fiende): Int = compareValues(
        kotlin.math.hypot((cx - a.x).toDouble(), (cy - a.y).toDouble()).toFloat(),
        kotlin.math.hypot((cx - b.x).toDouble(), (cy - b.y).toDouble()).toFloat()
    )
}
