/*
 * Unit tests of the game's rules, run without a screen. They cover the enemy tier and wave size
 * chosen from a spawn count, the inward heading given to a new enemy, the spread of a shotgun
 * pellet, a tower's stats by upgrade level, the nearest-first order of targets, and the restart
 * functions. A rule whose result may be drawn at random is called many times, so the bound is
 * checked on every draw. The restart test fills every piece of state with leftover values before
 * each restart, so each reset it checks is one the restart itself made.
 */
package com.example.kanon

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class ReglerTest {
    /**
     * Each value must hold on all 200 calls: tier 0 at 0 spawned and at 49, tier 2 at 150, and the
     * last colour's index far past every threshold.
     */
    @Test fun valjTierBorjarPaNollOchNarAldrigOverTrosklarna() {
        repeat(200) {
            assertEquals(0, valjTier(0, 200f))
            assertEquals(0, valjTier(49, 0.001f))
            assertEquals(2, valjTier(150, 0.001f))
            assertEquals(TIER_FARGER.lastIndex, valjTier(100000, 0.001f))
        }
    }

    /**
     * At 0 spawned a wave is exactly one enemy; at 5000 any size from 3 to 6 passes, and every
     * draw must land in that range.
     */
    @Test fun valjAntalArEttVidStartOchTreTillSexNarDetVuxit() {
        repeat(200) {
            assertEquals(1, valjAntal(0))
            assertTrue(valjAntal(5000) in 3..6)
        }
    }

    @Test fun nyRiktningInatVanderBortFranVaggenOchAnnarsMotMitten() {
        repeat(50) {
            // Near the top-left corner of a 320 × 470 field, the heading must point right and
            // down, and it must be a unit vector.
            val (vx, vy) = nyRiktningInat(10f, 10f, 320f, 470f)
            assertTrue(vx > 0f && vy > 0f && abs(hypot(vx, vy) - 1f) < 1e-4f)
            // Near the bottom-right corner, the heading must point left and up.
            val (hx, hy) = nyRiktningInat(315f, 465f, 320f, 470f)
            assertTrue(hx < 0f && hy < 0f)
        }
        // Every direction meets a near wall on a screen this small, so it heads for the middle.
        assertEquals(1f to 0f, nyRiktningInat(46f, 50f, 100f, 100f))
        // At the exact middle of 100 × 100 the result is straight up, (0, -1), since screen y
        // grows downward.
        assertEquals(0f to -1f, nyRiktningInat(50f, 50f, 100f, 100f))
    }

    /**
     * Start (1, 2) and velocity (3, 4) give a speed of 5; the pellet keeps its start and that
     * speed, and its angle stays within 0.25 rad of atan2(4, 3), about 0.93 rad.
     */
    @Test fun spridSkottBehallerFartenOchVriderHogst025() {
        repeat(50) {
            val s = spridSkott(1f, 2f, 3f, 4f, 1)
            assertTrue(s.x == 1f && s.y == 2f && abs(hypot(s.dx, s.dy) - 5f) < 1e-4f)
            assertTrue(abs(atan2(s.dy, s.dx) - atan2(4f, 3f)) <= 0.25f + 1e-4f)
        }
    }

    @Test fun tornetsPeriodSkadaFartOchBonusEfterNiva() {
        val t = Torn(0, true, 0)
        // The period falls with smgNiva as 25, 18, 14, 10, 7, 5, 4, and stays 4 at level 7.
        assertEquals(listOf(25, 18, 14, 10, 7, 5, 4, 4), (0..7).map { t.smgNiva = it; t.period })
        // Damage is 1 + apNiva, and the speed factor is 1 + 0.25 × apNiva.
        assertEquals(listOf(1, 2, 3, 4), (0..3).map { t.apNiva = it; t.vanligSkada })
        assertEquals(listOf(1f, 1.25f, 1.5f, 1.75f), (0..3).map { t.apNiva = it; t.fartFaktor })
        // The bonus count at each shotgun level is the entry of SHOTGUN_BONUS at that index.
        assertEquals(SHOTGUN_BONUS, (0..3).map { t.shotgunNiva = it; t.bonusskott })
    }

    @Test fun tornensMalSorterasNarmastForst() {
        val fiender = listOf(Fiende(0f, 0f, 1, 18f, 1, TIER_FARGER[0]), Fiende(90f, 100f, 1, 18f, 1, TIER_FARGER[0]),
            Fiende(100f, 130f, 1, 18f, 1, TIER_FARGER[0]))
        // Seen from (100, 100), the distances are about 141 for (0, 0), 10 for (90, 100) and 30
        // for (100, 130), so the sorted order is indexes 1, 2, 0.
        assertEquals(listOf(1, 2, 0), fiender.sortedWith(FiendeAvstandJamforare(100f, 100f)).map { fiender.indexOf(it) })
    }

    @Test fun spelStartAtStartarEttRentSpelMedValdaPengarOchTakt() {
        val startPengar = mutableStateOf(0)
        val fiender = mutableStateListOf<Fiende>()
        val skott = mutableStateListOf<Skott>()
        val explosioner = mutableStateListOf<Explosion>()
        val torn = List(3) { Torn(it, true, 3) }
        val dollar = mutableStateOf(7)
        val totaltSpawnat = mutableStateOf(900)
        val tierTakt = mutableStateOf(55f)
        val vinkel = mutableStateOf(1f)
        val sedanSkott = mutableStateOf(9)
        val nivaer = List(3) { mutableStateOf(2) }
        val flaggor = List(4) { mutableStateOf(true) }
        // Each case pairs a start-money setter with a start function and the expected money and
        // tier pace; the zero-money case reuses the 150 start.
        for ((satt, starta, pengarOchTakt) in listOf(
            Triple(::spelSetStartPengarTo1000, ::spelStartAt150, 1000 to 150f),
            Triple(::spelSetStartPengarTo10000, ::spelStartAt200, 10000 to 200f),
            Triple(::spelSetStartPengarTo100000, ::spelStartAt300, 100000 to 300f),
            Triple(::spelSetStartPengarToZero, ::spelStartAt150, 0 to 150f),
        )) {
            fiender += Fiende(0f, 0f, 1, 18f, 1, TIER_FARGER[0])
            skott += Skott(0f, 0f, 1f, 1f)
            explosioner += Explosion(0f, 0f, 90f, 12)
            // Every tower is dirtied again on each pass, so the next restart has something to
            // reset.
            torn.forEach { it.kopt = true; it.sedanSkott = 3; it.smgNiva = 2; it.shotgunNiva = 1; it.harGranat = true; it.apNiva = 1 }
            (nivaer + sedanSkott).forEach { it.value = 2 }
            flaggor.forEach { it.value = true }
            vinkel.value = 1f
            satt(startPengar)
            // The restart takes the money cell first, then the lists, towers and state cells in
            // this order.
            starta(startPengar, fiender, skott, explosioner, torn, dollar, totaltSpawnat, tierTakt, vinkel, sedanSkott,
                nivaer[0], nivaer[1], nivaer[2], flaggor[0], flaggor[1], flaggor[2], flaggor[3])
            assertTrue(fiender.isEmpty() && skott.isEmpty() && explosioner.isEmpty())
            assertEquals(pengarOchTakt, dollar.value to tierTakt.value)
            // The three level cells, the shot timer and the spawn count must all be back to 0.
            assertEquals(listOf(0, 0, 0, 0, 0), (nivaer + sedanSkott + totaltSpawnat).map { it.value })
            // The aim is reset to straight up, -π/2 in screen angles.
            assertEquals(-PI.toFloat() / 2f, vinkel.value)
            assertTrue(flaggor.none { it.value })
            // Towers get staggered timers of 0, 8 and 16, by their index.
            assertEquals(listOf(0, 8, 16), torn.map { it.sedanSkott })
            assertTrue(torn.none { it.kopt || it.harGranat || it.smgNiva + it.shotgunNiva + it.apNiva > 0 })
        }
    }
}
