package com.example.kanon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Torn(val rank: Int, kopt: Boolean, startFas: Int) {
    var kopt by mutableStateOf(kopt)
    var smgNiva by mutableStateOf(0)     // snabbare fire-lane (period-multiplikationsnivå)
    var shotgunNiva by mutableStateOf(0) // FLER bubblor per skott (nivå -> bonus)
    var harGranat by mutableStateOf(false)
    var apNiva by mutableStateOf(0)      // Armor-Piercing: stegvis ×skada + hastighet
    var sedanSkott = startFas

    /**
     * Every level above 2 gives damage 4 and speed ×1.75.
     */
    val vanligSkada get() = when (apNiva) { 0 -> 1; 1 -> 2; 2 -> 3; else -> 4 }
    val fartFaktor get() = when (apNiva) { 0 -> 1.0f; 1 -> 1.25f; 2 -> 1.5f; else -> 1.75f }
    // SMG: kortare period per nivå, men minst 4
    val period: Int
        get() {
            // Each level cuts the period by a quarter: level 2 gives 14.06, truncated to 14; level
            // 7 gives 3.34, raised to 4.
            var p = SKOTT_PERIOD.toFloat(); repeat(smgNiva) { p *= 0.75f }
            return p.toInt().coerceAtLeast(4)
        }
    val bonusskott get() = SHOTGUN_BONUS[shotgunNiva]
}
