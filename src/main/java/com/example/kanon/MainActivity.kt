package com.example.kanon

import androidx.compose.ui.graphics.Color

// --- TEST-KONFIGURASJON ---
// Sett til false for ekte spilling
const val TEST_MODE = true
// --------------------------

// Priser og Terskler
val TIER_TROSKEL = listOf(0, 50, 150, 300, 500, 750, 1050)
/**
 * Paired by index with TIER_TROSKEL; both hold seven entries and must change together.
 */
val TIER_FARGER = listOf(Color.White, Color.Red, Color(0xFFFF6600), Color(0xFFFFEE00), Color(0xFF00CC33), Color(0xFF3399FF), Color(0xFF9900FF))

const val GRANAT_PRIS = 100
const val SPLIT_PRIS = 500
const val HEATED_PRIS = 200
const val AP_PRIS = 500
const val RUBBER_PRIS = 500

val SMG_PRISER = listOf(25, 100, 500)
val SHOTGUN_PRISER = listOf(50, 200, 1000)
/**
 * One entry longer than SHOTGUN_PRISER, starting at 0.
 */
val SHOTGUN_BONUS = listOf(0, 2, 4, 6)

const val SKOTT_PERIOD = 25
