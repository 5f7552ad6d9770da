/*
 * Holds one blast's position and radius, with a countdown that starts at totalt.
 */
package com.example.kanon

/**
 * A grenade's blast at (x, y); kvar counts the steps left down from totalt.
 */
class Explosion(
    val x: Float,
    val y: Float,
    val radie: Float,
    val totalt: Int
) {
    var kvar = totalt
}
