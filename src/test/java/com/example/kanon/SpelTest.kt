package com.example.kanon

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import kotlin.math.abs

// Robolectric's screen is 320 × 470 px, so the cannon stands at (160, 235).
const val CX = 160f
const val CY = 235f

/**
 * Draws the screen once into a bitmap, the frame a phone would draw (Robolectric draws none by
 * itself), and returns what was drawn.
 */
fun AndroidComposeTestRule<*, MainActivity>.rita(): ShadowCanvas {
    val vy = activity.window.decorView
    val canvas = Canvas(Bitmap.createBitmap(vy.width, vy.height, Bitmap.Config.ARGB_8888))
    vy.draw(canvas)
    return shadowOf(canvas)
}

fun ShadowCanvas.cirklar() = (0 until circlePaintHistoryCount).map { getDrawnCircle(it) }

// A plain shot is drawn with a circle of its radius 6.
fun ShadowCanvas.skott() = cirklar().filter { it.radius == 6f }

fun AndroidComposeTestRule<*, MainActivity>.visas(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
class SpelTest {
    @get:Rule val regel = createAndroidComposeRule<MainActivity>()

    @Test fun startVisarKanonenPengarnaOchPipanUppat() {
        regel.onNodeWithText("\$0").assertExists()
        assertTrue(regel.rita().cirklar().any { it.centerX == CX && it.centerY == CY && it.radius == 40f })
        regel.mainClock.advanceTimeBy(500)
        // The first shot left at step 25, straight up.
        val skott = regel.rita().skott()
        assertTrue(skott.isNotEmpty() && skott.all { abs(it.centerX - CX) < 0.5f && it.centerY < CY })
        regel.mainClock.advanceTimeBy(5000)
        assertTrue(regel.visas("Du förlorade") || !regel.visas("\$0"))
    }
}
