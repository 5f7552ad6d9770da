/*
 * End-to-end tests that run MainActivity under Robolectric with Compose's test clock, and read the
 * game only from what it draws and the texts it shows. rita draws the window into a bitmap and
 * returns the shadow canvas, whose circle, line and rect records are sorted by radius into enemies
 * and shots. Positions are measured from the cannon's centre, CX and CY. Time moves only through
 * mainClock.advanceTimeBy, so each test draws, advances, and draws again to compare frames.
 * forlora waits up to 120 s of game time for the loss text, and nyttSpel builds on it to restart
 * with chosen money and difficulty.
 */
package com.example.kanon

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Robolectric's screen is 320 × 470 px, so the cannon stands at (160, 235).
const val CX = 160f
const val CY = 235f

/**
 * Draws the screen once into a bitmap, the frame a phone would draw (Robolectric draws none by
 * itself), and returns what was drawn.
 */
fun AndroidComposeTestRule<*, MainActivity>.rita(): ShadowCanvas {
    val vy = activity.window.decorView
    // The bitmap has the decor view's size, so the whole window is drawn.
    val canvas = Canvas(Bitmap.createBitmap(vy.width, vy.height, Bitmap.Config.ARGB_8888))
    vy.draw(canvas)
    // The shadow holds the record of every draw call made on this canvas.
    return shadowOf(canvas)
}

/**
 * Every circle drawn in the frame, in draw order.
 */
fun ShadowCanvas.cirklar() = (0 until circlePaintHistoryCount).map { getDrawnCircle(it) }

// An enemy is drawn with circles of its radius: 18 normal, 40 big, 55 bubble.
fun ShadowCanvas.fiender() = cirklar()
    .filter { it.radius == 18f || it.radius == 55f || it.radius == 40f && it.avst() > 0f }
    .distinctBy { it.centerX to it.centerY }

// A plain shot is drawn with a circle of its radius 6.
fun ShadowCanvas.skott() = cirklar().filter { it.radius == 6f }

/**
 * Centre and radius of every circle; two equal lists mean nothing on screen moved or changed.
 */
fun ShadowCanvas.lagen() = cirklar().map { Triple(it.centerX, it.centerY, it.radius) }

/**
 * Distance from the cannon's centre; 0 means drawn at the cannon itself.
 */
fun ShadowCanvas.CirclePaintHistoryEvent.avst() = hypot(centerX - CX, centerY - CY)

/**
 * Angle from the cannon in screen coordinates, where y grows downward.
 */
fun ShadowCanvas.CirclePaintHistoryEvent.vinkel() = atan2(centerY - CY, centerX - CX)

fun AndroidComposeTestRule<*, MainActivity>.visas(text: String) =
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * onLast picks the latest node when a text appears more than once, and scrolling first lets the
 * click reach a node lower in a scrolled list.
 */
fun AndroidComposeTestRule<*, MainActivity>.klicka(text: String) =
    onAllNodesWithText(text).onLast().performScrollTo().performClick()

fun AndroidComposeTestRule<*, MainActivity>.tryck(x: Float, y: Float) =
    onRoot().performTouchInput { click(Offset(x, y)) }

/**
 * At most 1200 steps of 100 ms, which is 120 s of game time.
 */
fun AndroidComposeTestRule<*, MainActivity>.forlora() {
    repeat(1200) {
        if (visas("Du förlorade")) return
        mainClock.advanceTimeBy(100)
    }
    fail("no loss in 120 s of play")
}

/** Plays a game to its loss, then starts a new one from the loss screen. */
fun AndroidComposeTestRule<*, MainActivity>.nyttSpel(pengar: String, svarighet: String) {
    // A frame is drawn before time runs, as each test does at its start.
    rita()
    forlora()
    klicka(pengar)
    klicka(svarighet)
}

@RunWith(RobolectricTestRunner::class)
class SpelTest {
    /**
     * Each test gets its own freshly launched activity.
     */
    @get:Rule val regel = createAndroidComposeRule<MainActivity>()

    private fun spela(ms: Long) = regel.mainClock.advanceTimeBy(ms)

    @Test fun startVisarKanonenPengarnaOchPipanUppat() {
        regel.onNodeWithText("\$0").assertExists()
        // The cannon body is a radius-40 circle centred exactly on (CX, CY).
        assertTrue(regel.rita().cirklar().any { it.avst() == 0f && it.radius == 40f })
        spela(500)
        // The first shot left at step 25, straight up.
        val skott = regel.rita().skott()
        // Every shot lies within 0.5 px of the cannon's vertical line and above its centre.
        assertTrue(skott.isNotEmpty() && skott.all { abs(it.centerX - CX) < 0.5f && it.centerY < CY })
        spela(5000)
        // After 5 s, either the game is lost or the money has left $0.
        assertTrue(regel.visas("Du förlorade") || !regel.visas("\$0"))
    }

    @Test fun forstaVagenKommerFranKantenOchGarMotKanonen() {
        regel.rita()
        spela(400)
        // Nothing has come at 400 ms.
        assertTrue(regel.rita().fiender().isEmpty())
        // The wave comes at step 41; at the start it is one enemy.
        repeat(20) { if (regel.rita().fiender().isEmpty()) spela(50) }
        val fiende = regel.rita().fiender().single()
        // The enemy starts near an edge: its nearest side of the 320 × 470 screen is at most its
        // radius plus 8 px away.
        with(fiende) { assertTrue(minOf(centerX, 320f - centerX, centerY, 470f - centerY) <= radius + 8f) }
        spela(300)
        // Either it walked in (a bubble drifts), or the cannon shot it down and it paid.
        val senare = regel.rita().fiender().singleOrNull()
        // If it is gone, the kill must have changed the money; a bubble (radius 55) is not checked
        // for distance, and any other enemy must be at least 30 px closer.
        if (senare == null) assertTrue(!regel.visas("\$0"))
        else if (fiende.radius != 55f) assertTrue(senare.avst() < fiende.avst() - 30f)
    }

    @Test fun kanonenSiktarDitManTryckerOchEnDodadFiendeBetalar() {
        regel.rita()
        // A tap to the right, level with the cannon, must send a shot to the right along y = CY.
        regel.tryck(300f, CY)
        spela(500)
        assertTrue(regel.rita().skott().any { it.centerX > CX && abs(it.centerY - CY) < 0.5f })
        // A downward swipe below the cannon turns the aim straight down.
        regel.onRoot().performTouchInput { swipe(Offset(CX, 300f), Offset(CX, 400f)) }
        spela(500)
        assertTrue(regel.rita().skott().any { abs(it.centerX - CX) < 0.5f && it.centerY > CY })
        // Aimed at the nearest enemy, the cannon kills one sooner or later, and the money grows.
        repeat(400) {
            if (regel.visas("Du förlorade")) regel.klicka("Lätt")
            if (!regel.visas("\$0")) return
            regel.rita().fiender().minByOrNull { it.avst() }?.let { regel.tryck(it.centerX, it.centerY) }
            spela(50)
        }
        fail("no kill paid in 20 s")
    }

    @Test fun enFiendeVidKanonenGerForlustOchSpeletStar() {
        regel.rita()
        regel.forlora()
        // The frame at the moment of the loss.
        val bild = regel.rita().lagen()
        // Some enemy touches the cannon: its distance is under 40 plus its own radius.
        assertTrue(regel.rita().fiender().any { it.avst() < 40f + it.radius })
        spela(1000)
        // One second later the frame is identical, so the game has stopped.
        assertEquals(bild, regel.rita().lagen())
    }

    @Test fun forlustskarmenStartarOmMedValdaPengarOchSvarighet() {
        regel.rita()
        regel.forlora()
        regel.klicka("\$200")
        // Choosing money only sets it; the game starts when a difficulty is picked.
        assertTrue(regel.visas("Startpengar: \$200"))
        regel.klicka("Svår")
        assertTrue(!regel.visas("Du förlorade") && regel.visas("\$200"))
        // The new game starts with no enemies on screen.
        assertTrue(regel.rita().fiender().isEmpty())
        spela(800)
        // Svår starts at 1600 spawned, where a wave is 3 to 6 enemies.
        assertTrue(regel.rita().fiender().size >= 3)
    }

    @Test fun ettTryckPaKanonenPausarIButikenOchStangFortsatter() {
        regel.rita()
        spela(800)
        // A tap on the cannon's centre opens the shop.
        regel.tryck(CX, CY)
        assertTrue(regel.visas("Butik"))
        val bild = regel.rita().lagen()
        spela(1000)
        // While the shop is open, 1 s of time changes nothing drawn.
        assertEquals(bild, regel.rita().lagen())
        regel.klicka("Stäng")
        assertTrue(!regel.visas("Butik"))
        spela(200)
        // After closing, 200 ms is enough for the frame to change.
        assertTrue(bild != regel.rita().lagen())
    }

    @Test fun kopteTornSkjuterMotFiender() {
        regel.nyttSpel("\$500", "Lätt")
        regel.tryck(CX, CY)
        // Buying a tower for $25 leaves 500 − 25 = 475, and it then shows as bought; a second $100
        // purchase leaves 375.
        regel.klicka("\$25")
        assertTrue(regel.visas("\$475") && regel.visas("Köpt"))
        regel.klicka("\$100")
        assertTrue(regel.visas("\$375"))
        // $1000 is more than the $375 left, so that button is disabled.
        regel.onNodeWithText("\$1000").assertIsNotEnabled()
        regel.klicka("Stäng")
        // The cannon fires straight up; a new shot off that line is a tower's, aimed at an enemy.
        var forra = regel.rita().fiender()
        repeat(200) {
            spela(50)
            val bild = regel.rita()
            // A tower's fresh shot is more than 1 px off the cannon's vertical line and still
            // within 40 px of the centre.
            val tornskott = bild.skott().filter { abs(it.centerX - CX) > 1f && it.avst() < 40f }
            // Enemies from the last frame count too, since the target may have died before this
            // one.
            val fiender = forra + bild.fiender()
            if (tornskott.isNotEmpty()) {
                // |sin| under 0.1 keeps the shot within about 0.1 rad of an enemy's line, and cos
                // > 0 puts it on the same side.
                assertTrue(tornskott.all { s -> fiender.any { abs(sin(it.vinkel() - s.vinkel())) < 0.1f && cos(it.vinkel() - s.vinkel()) > 0f } })
                return
            }
            forra = bild.fiender()
        }
        fail("no tower shot in 10 s")
    }

    @Test fun tornUppgraderingarKostarSittPrisPaEttKoptTorn() {
        regel.nyttSpel("\$500", "Lätt")
        regel.tryck(CX, CY)
        // Before any tower is bought, its SMG upgrade is disabled.
        regel.onAllNodesWithText("SMG 1/3 \$25").onFirst().assertIsNotEnabled()
        regel.klicka("\$25")
        regel.onAllNodesWithText("SMG 1/3 \$25").onFirst().assertIsEnabled().performClick()
        // The remaining unbought towers' SMG buttons stay disabled; 475 − 25 leaves $450.
        regel.onAllNodesWithText("SMG 1/3 \$25").onLast().assertIsNotEnabled()
        assertTrue(regel.visas("\$450"))
        regel.onNodeWithText("SMG 2/3 \$100").performClick()
        assertTrue(regel.visas("\$350"))
        // $350 is short of $500.
        regel.onNodeWithText("SMG 3/3 \$500").assertIsNotEnabled()
        regel.onAllNodesWithText("Shot 1/3 \$50").onFirst().performScrollTo().performClick()
        // Shot costs $50 (350 → 300), and then offers level 2 at $200.
        assertTrue(regel.visas("\$300") && regel.visas("Shot 2/3 \$200"))
        regel.onAllNodesWithText("Granat \$100").onFirst().performScrollTo().performClick()
        assertTrue(regel.visas("\$200"))
        // The grenade costs $100 (300 → 200), after which it is shown as owned and cannot be
        // bought again.
        regel.onNodeWithText("Granat ✓").assertIsNotEnabled()
        // The $200 left is short of AP's $500.
        regel.onAllNodesWithText("AP 1/3 \$500").onFirst().assertIsNotEnabled()
    }

    @Test fun kanonensUppgraderingarKostarSittPris() {
        regel.nyttSpel("\$500", "Lätt")
        regel.tryck(CX, CY)
        // Big $100 (500 → 400), then Heated $200 (400 → 200), then Rubber $150 (200 → 50).
        regel.klicka("Big \$100")
        assertTrue(regel.visas("\$400"))
        regel.klicka("Heated \$200")
        assertTrue(regel.visas("\$200"))
        regel.onNodeWithText("Heated ✓").assertIsNotEnabled()
        regel.klicka("Rubber 1/3 \$150")
        assertTrue(regel.visas("\$50"))
        // With $50 left, Rubber level 2 at $400 and Split at $200 are both out of reach.
        regel.onNodeWithText("Rubber 2/3 \$400").assertIsNotEnabled()
        regel.onNodeWithText("Split 1/3 \$200").assertIsNotEnabled()
    }

    @Test fun globalaUppgraderingarKostar1000OchMarksSomAgda() {
        regel.rita()
        regel.forlora()
        regel.klicka("\$500")
        // No start money reaches $1000: the money cell is the state that the restart writes with
        // 500, and it is given 3000.
        val skrivna = mutableListOf<Any>()
        // Records every state object written while the restart click runs.
        val vakt = Snapshot.registerGlobalWriteObserver { skrivna += it }
        regel.klicka("Lätt")
        // Disposed here, so writes made during play are not collected.
        vakt.dispose()
        @Suppress("UNCHECKED_CAST")
        (skrivna.filterIsInstance<MutableState<Any>>().first { it.value == 500 } as MutableState<Int>).value = 3000
        regel.tryck(CX, CY)
        regel.klicka("Nova \$1000")
        regel.klicka("Nuke \$1000")
        // 3000 − 1000 − 1000 leaves $1000, and the third buy leaves $0.
        assertTrue(regel.visas("\$1000"))
        regel.klicka("Flower \$1000")
        assertTrue(regel.visas("\$0"))
        listOf("Nova ✓", "Nuke ✓", "Flower ✓").forEach { regel.onNodeWithText(it).assertIsNotEnabled() }
    }

    @Test fun ritarStjarnorKanonPipaFienderMedHpOchSkott() {
        regel.nyttSpel("\$0", "Svår")
        spela(800)
        val bild = regel.rita()
        // Stars are radius-2 circles; at least 30 must be drawn.
        assertTrue(bild.cirklar().count { it.radius == 2f } >= 30)
        assertTrue(bild.cirklar().any { it.avst() == 0f && it.radius == 40f })
        val linjer = (0 until bild.linePaintHistoryCount).map { bild.getDrawnLine(it) }
        // The barrel is matched as the canvas recorded it: a line from the centre to 64 px right
        // of it.
        assertTrue(linjer.any { it.startX == CX && it.startY == CY && it.stopX == CX + 64f && it.stopY == CY })
        // A bar over an enemy: grey, the full width, then red for the hp left, full on a new enemy.
        val rutor = (0 until bild.rectPaintHistoryCount).map { bild.getDrawnRect(it) }
        // For radius 18 the bar's left edge is x − 16.2, its top is y − 32, and its width is 32.4;
        // both rects of a new enemy match, so the count is 2.
        assertTrue(bild.fiender().any { f ->
            rutor.count { abs(it.left - (f.centerX - f.radius * 0.9f)) < 0.01f && abs(it.top - (f.centerY - f.radius - 14f)) < 0.01f &&
                abs(it.right - it.left - f.radius * 1.8f) < 0.01f } == 2
        })
    }

    @Test fun omstartenNollstallerTornUppgraderingarOchSikte() {
        regel.nyttSpel("\$500", "Lätt")
        regel.tryck(CX, CY)
        regel.klicka("\$25")
        regel.onAllNodesWithText("SMG 1/3 \$25").onFirst().performClick()
        regel.onAllNodesWithText("Granat \$100").onFirst().performScrollTo().performClick()
        regel.klicka("Big \$100")
        regel.klicka("Rubber 1/3 \$150")
        regel.klicka("Stäng")
        // The aim is turned to the right before the loss, so the restart must bring it back to
        // straight up.
        regel.tryck(300f, CY)
        regel.forlora()
        regel.klicka("Lätt")
        spela(500)
        val skott = regel.rita().skott()
        assertTrue(skott.isNotEmpty() && skott.all { abs(it.centerX - CX) < 0.5f && it.centerY < CY })
        regel.tryck(CX, CY)
        // After the restart the tower is unbought again, at $25, and the grenade is no longer
        // owned.
        assertTrue(regel.visas("\$25") && !regel.visas("Köpt") && !regel.visas("Granat ✓"))
        // All three towers' SMG buttons are back at level 1.
        assertEquals(3, regel.onAllNodesWithText("SMG 1/3 \$25").fetchSemanticsNodes().size)
        // The cannon's own upgrades are offered again at their first price.
        assertTrue(regel.visas("Big \$100") && regel.visas("Rubber 1/3 \$150"))
    }
}
