/*
 * Mutable state of one enemy: position, optional velocity, size, reward, colour, and health that
 * starts full at maxHp.
 */
package com.example.kanon

import androidx.compose.ui.graphics.Color

class Fiende(
    var x: Float,
    var y: Float,
    val maxHp: Int,
    val radie: Float,
    val beloning: Int,
    val farg: Color,
    val arBubbla: Boolean = false,
    var dx: Float = 0f, var dy: Float = 0f
) {
    var hp = maxHp
}
