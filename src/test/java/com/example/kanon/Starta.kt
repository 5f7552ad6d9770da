/*
 * Runs the game for a chosen span of test time and prints the strings of each text node, one node
 * per line, so the screen can be read without a device.
 */
package com.example.kanon

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the game, not a test: MainActivity under Robolectric, its first frame drawn, then
 * -Dsekunder seconds of game time (5 if not given), and prints the texts on the screen. Surefire
 * runs it only when named: mvn -B -q test -Dtest=Starta -Dsekunder=10
 */
@RunWith(RobolectricTestRunner::class)
class Starta {
    @get:Rule val regel = createAndroidComposeRule<MainActivity>()

    @Test fun starta() {
        // The first frame is drawn before time runs.
        regel.rita()
        // The property is read as whole seconds; a value that is not a whole number makes toLong
        // throw.
        regel.mainClock.advanceTimeBy(System.getProperty("sekunder", "5").toLong() * 1000)
        regel.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
