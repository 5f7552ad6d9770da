package com.example.kanon

/**
 * Only position, velocity, studsarKvar and traffade change after creation; the other fields fix
 * the shot's kind.
 */
class Skott(
    var x: Float,
    var y: Float,
    var dx: Float,
    var dy: Float,
    val skada: Int = 1,
    val arGranat: Boolean = false,
    val radie: Float = 6f,
    val penetrerar: Int = 0,     // kvarvarande bubbel-genomträngningar
    val piercar: Boolean = false,
    val arSplit: Boolean = false,
    val splitAntal: Int = 0,
    var studsarKvar: Int = 0,    // ricochet-studsar kvar
    var traffade: Int = 0,       // antal fiender detta skott redan skadat
    val franSplit: Boolean = false // redan splittat -> inget nytt split
)
