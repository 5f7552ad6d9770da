/*
 * Runs a one-screen Compose game in which a cannon sits at the screen centre, enemies spawn on the
 * edges and either walk straight at it or drift and bounce, and the player aims the manual cannon
 * by tapping or dragging while bought towers fire on their own. All game state lives in remembered
 * Compose state inside Spel. A coroutine started by LaunchedEffect advances that state about every
 * 16 ms in a fixed order: spawn, move enemies, tower fire, manual fire, move shots, collisions,
 * cleanup, then tick. The Canvas redraws from the same state and writes the screen size that the
 * loop waits for. A tap on the cannon opens a shop that stops the loop, and a lost game shows a
 * restart screen that resets everything.
 */
package com.example.kanon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

// --- TEST-KONFIGURASJON ---
// Sett til false for ekte spilling
const val TEST_MODE = true
// --------------------------

// Priser og Terskler
val TIER_TROSKEL = listOf(0, 50, 150, 300, 500, 750, 1050)
/**
 * Indexed by the tier index from valjTier, which is capped at the last index of TIER_TROSKEL, so
 * both lists need the same length.
 */
val TIER_FARGER = listOf(Color.White, Color.Red, Color(0xFFFF6600), Color(0xFFFFEE00), Color(0xFF00CC33), Color(0xFF3399FF), Color(0xFF9900FF))

const val GRANAT_PRIS = 100
const val SPLIT_PRIS = 500
const val HEATED_PRIS = 200
const val AP_PRIS = 500
const val RUBBER_PRIS = 500

val SMG_PRISER = listOf(25, 100, 500)
val SHOTGUN_PRISER = listOf(50, 200, 1000)
val SHOTGUN_BONUS = listOf(0, 2, 4, 6)

/**
 * The manual cannon fires once every 25 loop steps, so at least 25 × 16 ms = 400 ms apart, since
 * each step also spends time on its own work.
 */
const val SKOTT_PERIOD = 25

/**
 * Hosts the game by setting Spel as the content of the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Spel() }
    }
}

// The Spel composable: the game state, the game loop that runs while the
// game is live, and the drawing and buttons of the screen.
@Composable
fun Spel(modifier: Modifier = Modifier) {

    // Canvas width and height in pixels, written from the draw block. The loop does nothing while
    // bredd is still 0, so nothing spawns before the first frame.
    var bredd by remember { mutableStateOf(0f) }
    var hojd by remember { mutableStateOf(0f) }
    // Aim angle in radians, as returned by atan2. Screen y grows downward, so -PI/2 starts the
    // barrel pointing straight up.
    var manuellVinkel by remember { mutableStateOf(-PI.toFloat() / 2f) }
    var manuellSedanSkott by remember { mutableStateOf(0) }
    // bigHeatedNiva runs 0 to 2, while splitNiva and rubberNiva run 0 to 3. Each value is the
    // number of levels bought, and the shop callbacks raise it one step at a time.
    var bigHeatedNiva  by remember { mutableStateOf(0) }
    var splitNiva      by remember { mutableStateOf(0) }
    // rubberNiva is copied into every manual shot as its number of wall bounces.
    var rubberNiva     by remember { mutableStateOf(0) }
    var harNova        by remember { mutableStateOf(false) }
    var harNuke        by remember { mutableStateOf(false) }
    var harFlower      by remember { mutableStateOf(false) }

    // The state lists announce adds and removes, but the loop changes enemy and shot positions in
    // place. The canvas therefore relies on reading tick to redraw on each step.
    val fiender = remember { mutableStateListOf<Fiende>() }
    val skott = remember { mutableStateListOf<Skott>() }
    val explosioner = remember { mutableStateListOf<Explosion>() }
    // Key of the game-loop effect. Setting it to true from the loop cancels the coroutine at its
    // next delay and shows the loss screen.
    var forlorat by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0L) }
    var dollar by remember { mutableStateOf(0) }
    // Also a key of the effect, so opening the shop stops the loop and closing it starts a fresh
    // one.
    var pausad by remember { mutableStateOf(false) }
    // Counts every enemy spawned so far. It raises both the tier cap in valjTier and the wave
    // sizes in valjAntal, and restarting on a harder level seeds it at 800 or 1600.
    var totaltSpawnat by remember { mutableStateOf(0) }
    // Divisor in valjTier. A smaller value makes the drawn tier grow faster with totaltSpawnat.
    var tierTakt by remember { mutableStateOf(200f) }

    // The three towers are created once and then mutated in place. They are bought, upgraded and
    // reset through their fields, and startaOm puts sedanSkott back to i × 8, the same values as
    // these startFas arguments.
    val torn = remember {
        listOf(
            Torn(0, kopt = false, startFas = 0),
            Torn(1, kopt = false, startFas = 8),
            Torn(2, kopt = false, startFas = 16),
        )
    }

    // Speeds are in pixels per loop step, and the radii are in pixels for the collision tests.
    val FIENDE_FART = 2f
    val SKOTT_FART = 12f
    val KANON_RADIE = 40f
    val GRANAT_RADIE = 90f

    // The effect restarts whenever forlorat or pausad changes. It returns at once if either is
    // true, so the loop only runs while the game is live.
    LaunchedEffect(forlorat, pausad) {
        if (forlorat || pausad) return@LaunchedEffect
        // Local to each run of the effect, so pausing and resuming restarts the spawn timer from
        // 0.
        var sedanFiende = 0
        while (true) {
            delay(16)
            // Skips steps until the canvas has reported its size, because spawn positions and
            // bounds depend on it.
            if (bredd == 0f) continue

            val cx = bredd / 2f
            val cy = hojd / 2f

            // The counter reaches 41 before the test passes and is then reset, so a wave spawns
            // every 41st step.
            sedanFiende++
            if (sedanFiende > 40) {
                sedanFiende = 0
                // Each wave spawns 1 to 6 enemies, with the count drawn by valjAntal from the
                // current total.
                repeat(valjAntal(totaltSpawnat)) {
                    val (px, py) = slumpKant(bredd, hojd)
                    // The tier scales both HP and reward. For tier index 2 the factor is 3, so a
                    // small enemy gets 3 HP and pays 3, a large one 15 HP and 30, and a bubble 30
                    // HP and 60.
                    val tierIndex = valjTier(totaltSpawnat, tierTakt)
                    val hpFaktor = tierIndex + 1
                    val beloningFaktor = tierIndex + 1

                    // About 2% of spawns are bubbles. The 5% roll for a large enemy is only made
                    // when the spawn is not a bubble, so large enemies come out at roughly 4.9%
                    // overall.
                    val arBubbla = Random.nextFloat() < 0.02f

                    when {
                        arBubbla -> {
                            // A bubble gets a random heading at FIENDE_FART and keeps it until it
                            // reaches a wall.
                            val vinkel = Random.nextFloat() * 2f * PI.toFloat()
                            fiender.add(Fiende(
                                x = px, y = py,
                                maxHp = hpFaktor * 10, radie = 55f,
                                beloning = beloningFaktor * 20,
                                farg = TIER_FARGER[tierIndex],
                                arBubbla = true,
                                dx = cos(vinkel) * FIENDE_FART,
                                dy = sin(vinkel) * FIENDE_FART
                            ))
                        }
                        Random.nextFloat() < 0.05f -> fiender.add(Fiende(
                            x = px, y = py,
                            maxHp = hpFaktor * 5, radie = 40f,
                            beloning = beloningFaktor * 10,
                            farg = TIER_FARGER[tierIndex]
                        ))
                        else -> fiender.add(Fiende(
                            x = px, y = py,
                            maxHp = hpFaktor, radie = 18f,
                            beloning = beloningFaktor,
                            farg = TIER_FARGER[tierIndex]
                        ))
                    }
                    // The count rises per enemy, not per wave, so later enemies in the same wave
                    // can already see a higher tier cap.
                    totaltSpawnat++
                }
            }

            // Moves every enemy and checks whether it touches the cannon. Any touch ends the game,
            // but the rest of this step still runs.
            fiender.forEach { f ->
                if (f.arBubbla) {
                    f.x += f.dx
                    f.y += f.dy

                    var trafKant = false
                    // Clamps the bubble so its whole circle stays on screen. A bubble spawned on
                    // an edge, say at x = 0, is pushed to x = radie on its first step and gets a
                    // new heading at once.
                    if (f.x < f.radie)              { f.x = f.radie;               trafKant = true }
                    if (f.x > bredd  - f.radie)     { f.x = bredd  - f.radie;      trafKant = true }
                    if (f.y < f.radie)               { f.y = f.radie;               trafKant = true }
                    if (f.y > hojd - f.radie)        { f.y = hojd - f.radie;        trafKant = true }

                    if (trafKant) {
                        // nyRiktningInat returns a unit vector pointing away from nearby walls,
                        // which is then scaled back to FIENDE_FART.
                        val (ndx, ndy) = nyRiktningInat(f.x, f.y, bredd, hojd)
                        f.dx = ndx * FIENDE_FART
                        f.dy = ndy * FIENDE_FART
                    }

                    val avstKanon = hypot(cx - f.x, cy - f.y)
                    if (avstKanon < KANON_RADIE + f.radie) forlorat = true
                } else {
                    // Other enemies step 2 px straight toward the centre. The avst > 0 guard
                    // avoids dividing by zero, and the loss test below uses the distance taken
                    // before this step.
                    val dx = cx - f.x
                    val dy = cy - f.y
                    val avst = hypot(dx, dy)
                    if (avst > 0f) {
                        f.x += dx / avst * FIENDE_FART
                        f.y += dy / avst * FIENDE_FART
                    }
                    if (avst < KANON_RADIE + f.radie) forlorat = true
                }
            }

            // Takes a sorted snapshot of the enemies, ordered by FiendeAvstandJamforare built from
            // the centre. Each tower picks its target by its rank index in this snapshot.
            val sorterade = fiender.sortedWith(FiendeAvstandJamforare(cx, cy))
            // The fire counter runs for every tower, bought or not. After each reset, an unbought
            // tower simply skips the shot.
            torn.forEach { t ->
                t.sedanSkott++
                if (t.sedanSkott >= t.period) {
                    t.sedanSkott = 0
                    if (!t.kopt) return@forEach
                    // If there are fewer enemies than the tower's rank, getOrNull yields null and
                    // the tower skips this shot.
                    val mal = sorterade.getOrNull(t.rank) ?: return@forEach
                    val dx = mal.x - cx; val dy = mal.y - cy
                    val avst = hypot(dx, dy)
                    // Direction to the target, normalised to length 1 and scaled by SKOTT_FART and
                    // the tower's fartFaktor.
                    val bx = dx / avst * SKOTT_FART * t.fartFaktor
                    val by = dy / avst * SKOTT_FART * t.fartFaktor
                    when {
                        // With a shotgun level, 20% of shots are one normal shot plus bonusskott
                        // spread shots of damage 1, each turned by spridSkott. The grenade roll is
                        // only reached when this roll fails.
                        t.shotgunNiva > 0 && Random.nextFloat() < 0.2f -> {
                            skott.add(Skott(cx, cy, bx, by, t.vanligSkada, false))
                            repeat(t.bonusskott) { skott.add(spridSkott(cx, cy, bx, by, 1)) }
                        }
                        // A grenade shot has damage 5 and arGranat set, and it explodes on its
                        // first hit.
                        t.harGranat && Random.nextFloat() < 0.1f ->
                            skott.add(Skott(cx, cy, bx, by, 5, true))
                        else ->
                            skott.add(Skott(cx, cy, bx, by, t.vanligSkada, false))
                    }
                }
            }

            // The manual cannon fires on every period whether or not anything has been bought.
            manuellSedanSkott++
            if (manuellSedanSkott >= SKOTT_PERIOD) {
                manuellSedanSkott = 0
                val bx = cos(manuellVinkel) * SKOTT_FART
                val by = sin(manuellVinkel) * SKOTT_FART
                val studsar = rubberNiva
                // The split roll and the big/heated roll are independent 20% chances. Split is
                // tested first, so it wins when both succeed.
                val splitTraff = splitNiva > 0 && Random.nextFloat() < 0.2f
                val bigHeatedTraff = bigHeatedNiva > 0 && Random.nextFloat() < 0.2f
                when {
                    splitTraff -> {
                        // Split levels 1, 2 and 3 give 3, 5 and 7 fragments.
                        val antal = when (splitNiva) { 1 -> 3; 2 -> 5; else -> 7 }
                        skott.add(Skott(cx, cy, bx, by, 5, false, arSplit = true, splitAntal = antal, studsarKvar = studsar))
                    }
                    // At level 2 the shot is given penetrerar = 9999, so in practice it only
                    // leaves by going off screen or by running out of hits.
                    bigHeatedTraff && bigHeatedNiva == 2 ->
                        skott.add(Skott(cx, cy, bx, by, 1, false, radie = 14f, penetrerar = 9999, piercar = true, studsarKvar = studsar))
                    // At level 1 penetrerar is 1, so the shot survives its first hit and is
                    // removed after the second, when traffade reaches 2 and exceeds 1.
                    bigHeatedTraff && bigHeatedNiva == 1 ->
                        skott.add(Skott(cx, cy, bx, by, 1, false, radie = 16f, penetrerar = 1, studsarKvar = studsar))
                    else ->
                        skott.add(Skott(cx, cy, bx, by, 1, false, studsarKvar = studsar))
                }
            }

            skott.forEach { s ->
                s.x += s.dx; s.y += s.dy
                // Only shots with bounces left reflect. The clamp puts them back exactly on the
                // edge, where the strict < and > tests of the off-screen removal below keep them.
                // Shots with no bounces fly out and are removed there.
                if (s.studsarKvar > 0) {
                    var studsade = false
                    if (s.x < 0f || s.x > bredd) { s.dx = -s.dx; studsade = true }
                    if (s.y < 0f || s.y > hojd)  { s.dy = -s.dy; studsade = true }
                    if (studsade) {
                        s.studsarKvar--
                        s.x = s.x.coerceIn(0f, bredd)
                        s.y = s.y.coerceIn(0f, hojd)
                    }
                }
            }

            // Hits are collected in these sets and lists and applied after the loops, so neither
            // list is changed while it is being iterated.
            val traffadeSkott = mutableSetOf<Skott>()
            val dodaFiender = mutableSetOf<Fiende>()
            val nyaSkott = mutableListOf<Skott>()
            var tjanat = 0

            // Tests each shot against each enemy not yet killed in this step. Skipping dead
            // enemies keeps a kill from paying twice.
            skott.forEach { s ->
                for (f in fiender) {
                    if (f in dodaFiender) continue
                    val dx = s.x - f.x; val dy = s.y - f.y
                    if (hypot(dx, dy) < s.radie + f.radie) {
                        when {
                            // A grenade adds a 12-step explosion and takes 5 HP from every living
                            // enemy within GRANAT_RADIE of the shot, including the one it touched.
                            // The shot is then used up.
                            s.arGranat -> {
                                explosioner.add(Explosion(s.x, s.y, GRANAT_RADIE, 12))
                                fiender.forEach { g ->
                                    if (g in dodaFiender) return@forEach
                                    val gx = s.x - g.x; val gy = s.y - g.y
                                    if (hypot(gx, gy) < GRANAT_RADIE) {
                                        g.hp -= 5
                                        if (g.hp <= 0) { dodaFiender.add(g); tjanat += g.beloning }
                                    }
                                }
                                traffadeSkott.add(s)
                            }
                            // A split shot damages the enemy it hit and releases splitAntal
                            // fragments of damage 1 in random directions. The fragments get no
                            // bounce count from studsarKvar here.
                            s.arSplit -> {
                                f.hp -= s.skada
                                if (f.hp <= 0) { dodaFiender.add(f); tjanat += f.beloning }
                                repeat(s.splitAntal) {
                                    val vinkel = Random.nextFloat() * 2f * PI.toFloat()
                                    nyaSkott.add(Skott(s.x, s.y,
                                        cos(vinkel) * SKOTT_FART,
                                        sin(vinkel) * SKOTT_FART, 1,
                                        false, franSplit = true))
                                }
                                traffadeSkott.add(s)
                            }
                            else -> {
                                // traffade counts hits, and the shot is dropped once it exceeds
                                // penetrerar. Nothing records which enemies a shot already hit, so
                                // a shot that stays overlapping an enemy damages it again on each
                                // step.
                                f.hp -= s.skada
                                if (f.hp <= 0) { dodaFiender.add(f); tjanat += f.beloning }
                                s.traffade++
                                if (s.traffade > s.penetrerar) traffadeSkott.add(s)
                            }
                        }
                        // A used-up shot stops testing further enemies. A penetrating shot goes on
                        // and can hit several enemies in one step.
                        if (s in traffadeSkott) break
                    }
                }
            }
            fiender.removeAll(dodaFiender)
            skott.removeAll(traffadeSkott)
            // Fragments join after removal, so they are first tested for hits on the next step.
            skott.addAll(nyaSkott)
            dollar += tjanat

            // Removes shots that left the screen, which includes any that have no bounces left.
            skott.removeAll { it.x < 0f || it.x > bredd || it.y < 0f || it.y > hojd }
            // Explosions count down once per step and disappear at 0.
            explosioner.forEach { it.kvar-- }
            explosioner.removeAll { it.kvar <= 0 }
            tick++
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap inside the cannon radius opens the shop. Any other tap aims the manual
                    // cannon at the touch point. Both are ignored once the game is lost.
                    detectTapGestures { offset ->
                        val cx = bredd / 2f
                        val cy = hojd / 2f
                        val avstKanon = hypot(offset.x - cx, offset.y - cy)
                        if (avstKanon < KANON_RADIE && !forlorat) {
                            pausad = true
                        } else if (!forlorat) {
                            manuellVinkel = atan2(offset.y - cy, offset.x - cx)
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Dragging re-aims on every move, using the finger's position relative to the
                    // centre.
                    detectDragGestures { change, _ ->
                        val cx = bredd / 2f
                        val cy = hojd / 2f
                        if (!forlorat) manuellVinkel = atan2(change.position.y - cy, change.position.x - cx)
                    }
                }
        ) {
            // Reading tick makes the canvas redraw on every game step.
            tick
            // The draw block writes bredd and hojd. This is how the loop learns the screen size,
            // and it refreshes them after a size change.
            val cx = size.width / 2f
            val cy = size.height / 2f
            bredd = size.width
            hojd = size.height

            drawRect(color = Color(0xFF0A0A1A), size = size)

            // Thirty star points are placed by fixed multiplication modulo the canvas size, so
            // they land in the same spots every frame.
            repeat(30) { i ->
                val px = (i * 137 % size.width.toInt()).toFloat()
                val py = (i * 211 % size.height.toInt()).toFloat()
                drawCircle(Color.White.copy(alpha = 0.6f), radius = 2f, center = Offset(px, py))
            }

            drawCircle(Color.Black, radius = KANON_RADIE, center = Offset(cx, cy))
            drawCircle(Color.DarkGray, radius = KANON_RADIE - 4f, center = Offset(cx, cy))
            drawCircle(Color.White, radius = KANON_RADIE - 4f, center = Offset(cx, cy), style = Stroke(width = 2f))

            // Draws four decorative barrels. Each corner offset is rotated by i × 90° about the
            // centre.
            listOf(Pair(-KANON_RADIE, -KANON_RADIE), Pair(KANON_RADIE, -KANON_RADIE),
                Pair(KANON_RADIE, KANON_RADIE), Pair(-KANON_RADIE, KANON_RADIE)
            ).forEachIndexed { i, (ox, oy) ->
                rotate(degrees = i * 90f, pivot = Offset(cx, cy)) {
                    drawLine(Color.LightGray, Offset(cx + ox, cy + oy),
                        Offset(cx + ox * 1.6f, cy + oy * 1.6f), strokeWidth = 10f)
                    drawCircle(Color.Cyan.copy(alpha = 0.5f), radius = 0.8f, center = Offset(cx + ox * 1.6f, cy + oy * 1.6f))
                    drawCircle(Color.Cyan, radius = 0.8f, center = Offset(cx + ox * 1.6f, cy + oy * 1.6f), style = Stroke(width = 1f))
                }
            }

            // Alpha falls from 1 to 0 as kvar counts down, while the radius grows from radie
            // toward 2 × radie. Halfway through a 12-step grenade explosion, alpha is 0.5 and the
            // radius is 135.
            explosioner.forEach { e ->
                val alpha = e.kvar.toFloat() / e.totalt.toFloat()
                val radieF = e.radie * (2f - alpha)
                drawCircle(Color(0xFFFF6600).copy(alpha = alpha * 0.7f), radius = radieF, center = Offset(e.x, e.y))
                drawCircle(Color.Yellow.copy(alpha = alpha), radius = radieF * 0.5f, center = Offset(e.x, e.y))
                drawCircle(Color.White.copy(alpha = alpha * 0.8f), radius = radieF, center = Offset(e.x, e.y), style = Stroke(width = 2f))
            }

            fiender.forEach { f ->
                when {
                    f.arBubbla -> {
                        drawCircle(f.farg.copy(alpha = 0.25f), radius = f.radie, center = Offset(f.x, f.y))
                        drawCircle(f.farg, radius = f.radie, center = Offset(f.x, f.y), style = Stroke(width = 3f))
                        listOf(-0.3f, 0.3f).forEach { dx ->
                            drawCircle(Color.White.copy(alpha = 0.6f), radius = f.radie * 0.12f,
                                center = Offset(f.x + f.radie * dx, f.y - f.radie * 0.1f))
                        }
                    }
                    // maxHp >= 5 covers large enemies, and also small ones from tier index 4
                    // upward, whose maxHp is 5 to 7, so those small enemies share this style.
                    f.maxHp >= 5 -> {
                        drawCircle(f.farg.copy(alpha = 0.3f), radius = f.radie * 1.2f, center = Offset(f.x, f.y))
                        drawCircle(f.farg, radius = f.radie, center = Offset(f.x, f.y))
                        listOf(-0.35f, 0.35f).forEach { dx ->
                            drawCircle(Color.White.copy(alpha = 0.8f), radius = f.radie * 0.18f,
                                center = Offset(f.x + f.radie * dx, f.y - f.radie * 0.15f))
                        }
                    }
                    else -> {
                        drawCircle(f.farg, radius = f.radie, center = Offset(f.x, f.y))
                        listOf(-0.3f, 0.3f).forEach { dx ->
                            drawCircle(Color.White, radius = f.radie * 0.12f,
                                center = Offset(f.x + f.radie * dx, f.y - f.radie * 0.15f))
                        }
                    }
                }
                // Only enemies with more than 1 max HP get a bar, which leaves out tier-0 small
                // enemies. For example, 3 of 15 HP fills 20% of the bar.
                if (f.maxHp > 1) {
                    val hpBredd = f.radie * 1.8f
                    val hpAndel = f.hp.toFloat() / f.maxHp.toFloat()
                    drawRect(Color.DarkGray, topLeft = Offset(f.x - hpBredd / 2f, f.y - f.radie - 14f),
                        size = Size(hpBredd, 7f))
                    drawRect(Color.Red, topLeft = Offset(f.x - hpBredd / 2f, f.y - f.radie - 14f),
                        size = Size(hpBredd * hpAndel, 7f))
                }
            }

            // The draw style follows the same priority as the flags. Grenade and split shots also
            // have damage 5, but they are matched first, so the skada >= 5 style only shows for
            // other shots with that much damage.
            skott.forEach { s ->
                when {
                    s.arGranat -> {
                        drawCircle(Color.Black, radius = 7f, center = Offset(s.x, s.y))
                        drawCircle(Color.Gray, radius = 5f, center = Offset(s.x, s.y))
                        drawCircle(Color.LightGray.copy(alpha = 0.6f), radius = 2f, center = Offset(s.x - 1.5f, s.y - 1.5f))
                        drawCircle(Color(0xFFFF6600), radius = 2f, center = Offset(s.x, s.y - 6f))
                    }
                    // The trail points backward along the velocity, 2.2 steps long.
                    s.piercar -> {
                        drawLine(Color.Magenta, Offset(s.x, s.y),
                            Offset(s.x - s.dx * 2.2f, s.y - s.dy * 2.2f), strokeWidth = s.radie * 1.4f)
                        drawCircle(Color.White, radius = s.radie * 1.2f, center = Offset(s.x, s.y))
                        drawCircle(Color.Magenta.copy(alpha = 0.4f), radius = s.radie * 2.5f, center = Offset(s.x, s.y))
                    }
                    s.arSplit -> {
                        drawCircle(Color.Yellow.copy(alpha = 0.3f), radius = s.radie * 2.5f, center = Offset(s.x, s.y))
                        drawCircle(Color(0xFFFFD700), radius = s.radie, center = Offset(s.x, s.y))
                        drawCircle(Color.White, radius = s.radie * 0.4f, center = Offset(s.x, s.y))
                    }
                    s.skada >= 5 -> {
                        drawCircle(Color.Yellow.copy(alpha = 0.4f), radius = s.radie * 2f, center = Offset(s.x, s.y))
                        drawCircle(Color(0xFFFFD700), radius = s.radie * 1.5f, center = Offset(s.x, s.y))
                        val vinkel = atan2(s.dy, s.dx)
                        val langd = s.radie * 4f
                        drawLine(Color(0xFFFF6600), Offset(s.x, s.y),
                            Offset(s.x - cos(vinkel) * langd, s.y - sin(vinkel) * langd), strokeWidth = 5f)
                        drawLine(Color(0xFFFFD700), Offset(s.x, s.y),
                            Offset(s.x - cos(vinkel) * langd * 0.6f, s.y - sin(vinkel) * langd * 0.6f), strokeWidth = 9f)
                        drawLine(Color.White.copy(alpha = 0.7f), Offset(s.x, s.y),
                            Offset(s.x - cos(vinkel) * langd * 0.3f, s.y - sin(vinkel) * langd * 0.3f), strokeWidth = 3f)
                    }
                    else -> {
                        drawCircle(Color.Yellow.copy(alpha = 0.3f), radius = s.radie * 1.8f, center = Offset(s.x, s.y))
                        drawCircle(Color.Yellow, radius = s.radie, center = Offset(s.x, s.y))
                        drawCircle(Color.White, radius = s.radie * 0.4f, center = Offset(s.x, s.y))
                    }
                }
            }

            // The aimed barrel is drawn after everything else, so it sits on top, rotated to the
            // current manual angle.
            rotate(degrees = Math.toDegrees(manuellVinkel.toDouble()).toFloat(), pivot = Offset(cx, cy)) {
                drawLine(Color.White, Offset(cx, cy), Offset(cx + KANON_RADIE * 1.6f, cy), strokeWidth = 8f)
                drawCircle(Color.LightGray, radius = 14f, center = Offset(cx, cy))
                drawCircle(Color.White, radius = 14f, center = Offset(cx, cy), style = Stroke(width = 2f))
            }
        }

        Text(
            text = "$${dollar}",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp),
            color = Color.Green,
            fontSize = 24.sp
        )

        // While pausad, this opaque overlay covers the game and the loop is stopped, so buying
        // cannot race with the game step.
        if (pausad) Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(24.dp))
            Text("Butik", color = Color.White, fontSize = 32.sp)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // TornKolumn gets the tower, its price and the balance. The first lambda buys the
                // tower, and the second lets TornKolumn write a new balance.
                TornKolumn(
                    "Torn 1",
                    torn[0], 25, dollar,
                    {
                        // Re-checks ownership and money inside the callback, so a purchase only
                        // happens when it can be paid for at the moment of the click.
                        if (!torn[0].kopt && dollar >= 25) {
                            dollar -= 25
                            torn[0].kopt = true
                        }
                    },
                    { saldo -> dollar = saldo },
                    Modifier.weight(1f)
                )
                TornKolumn(
                    "Torn 2",
                    torn[1], 100, dollar,
                    {
                        if (!torn[1].kopt && dollar >= 100) {
                            dollar -= 100; torn[1].kopt = true
                        }
                    },
                    { saldo -> dollar = saldo },
                    Modifier.weight(1f)
                )
                TornKolumn(
                    "Torn 3",
                    torn[2], 1000, dollar,
                    {
                        if (!torn[2].kopt && dollar >= 1000) {
                            dollar -= 1000; torn[2].kopt = true
                        }
                    },
                    { saldo -> dollar = saldo },
                    Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(24.dp))
            Spacer(Modifier.height(24.dp))
            Text("Manuell kanon", color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Two sequential levels: Big for $100, then Heated for $200. The when only acts on
                // levels 0 and 1, so clicks at level 2 do nothing.
                BigHeatedKnapp(listOf("Big $100", "Heated $200"), bigHeatedNiva, listOf(100, 200), dollar) {
                    when (bigHeatedNiva) { 0 -> if (dollar >= 100) { dollar -= 100; bigHeatedNiva = 1 }; 1 -> if (dollar >= 200) { dollar -= 200; bigHeatedNiva = 2 } }
                }
                Spacer(Modifier.width(8.dp))
                // Each click buys the next level at the price matching the current level. The
                // button's label and enabled state come from the same price list.
                NivaKnapp("Split", splitNiva, listOf(200, 500, 1000), true, dollar) {
                    when (splitNiva) { 0 -> if (dollar >= 200) { dollar -= 200; splitNiva = 1 }; 1 -> if (dollar >= 500) { dollar -= 500; splitNiva = 2 }; 2 -> if (dollar >= 1000) { dollar -= 1000; splitNiva = 3 } }
                }
                Spacer(Modifier.width(8.dp))
                NivaKnapp("Rubber", rubberNiva, listOf(150, 400, 800), true, dollar) {
                    when (rubberNiva) { 0 -> if (dollar >= 150) { dollar -= 150; rubberNiva = 1 }; 1 -> if (dollar >= 400) { dollar -= 400; rubberNiva = 2 }; 2 -> if (dollar >= 800) { dollar -= 800; rubberNiva = 3 } }
                }
            }
            Text("Globala", color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Each global upgrade is a single purchase for $1000 that sets its flag. The
                // button then shows as owned and is disabled.
                UppgradKnapp("Nova", 1000, true, harNova, dollar) { if (dollar >= 1000) { dollar -= 1000; harNova = true } }
                Spacer(Modifier.width(8.dp))
                UppgradKnapp("Nuke", 1000, true, harNuke, dollar) { if (dollar >= 1000) { dollar -= 1000; harNuke = true } }
                Spacer(Modifier.width(8.dp))
                UppgradKnapp("Flower", 1000, true, harFlower, dollar) { if (dollar >= 1000) { dollar -= 1000; harFlower = true } }
            }
            Spacer(Modifier.height(24.dp))
            // Clearing pausad restarts the game loop with a fresh spawn timer.
            Button(onClick = { pausad = false }) {
                Text("Stäng")
            }
            Spacer(Modifier.height(24.dp))
        }
        if (forlorat) {
            // Remembered inside the if, so the choice is forgotten when the loss screen goes away
            // and starts at $0 the next time.
            var startpengar by remember { mutableStateOf(0) }
            Column(
                modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text("Du förlorade", color = Color.White, fontSize = 32.sp)
                Spacer(Modifier.height(24.dp))
                Text("Startpengar: $${startpengar}", color = Color.Green)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // These buttons only pick the starting money. It is applied when a difficulty
                    // is chosen.
                    Button(onClick = { startpengar = 0 }) {
                        Text("\$0")
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { startpengar = 100 }) {
                        Text("\$100")
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { startpengar = 200 }) {
                        Text("\$200")
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { startpengar = 500 }) {
                        Text("\$500")
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text("Välj svårighet", color = Color.White, fontSize = 18.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // The three difficulties reset identically except for totaltSpawnat and
                    // tierTakt: 0/200, 800/120 and 1600/55. Clearing forlorat restarts the game
                    // loop. The tower phases go back to 0, 8 and 16, the same as at start.
                    fun startaOm(totalt: Int, takt: Float) {
                        forlorat = false; dollar = startpengar
                        fiender.clear(); skott.clear(); explosioner.clear()
                        totaltSpawnat = totalt; tierTakt = takt
                        manuellVinkel = -PI.toFloat() / 2f; manuellSedanSkott = 0
                        bigHeatedNiva = 0; splitNiva = 0; rubberNiva = 0
                        harNova = false; harNuke = false; harFlower = false
                        torn.forEachIndexed { i, t -> t.kopt = false; t.sedanSkott = i * 8; t.smgNiva = 0; t.shotgunNiva = 0; t.harGranat = false; t.apNiva = 0 }
                    }
                    Button(onClick = { startaOm(0, 200f) }) {
                        Text("Lätt")
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { startaOm(800, 120f) }) {
                        Text("Medel")
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { startaOm(1600, 55f) }) {
                        Text("Svår")
                    }
                }
            }
        }
    }
}

/**
 * Shows the next level as the level number out of the total and its price, taken from
 * priser[niva]. For example, Split at level 1 reads "Split 2/3 $500". It is enabled only when
 * tornKopt is set, a level is left and the balance covers the price.
 */
@Composable
fun NivaKnapp(namn: String, niva: Int, priser: List<Int>, tornKopt: Boolean, dollar: Int, onKop: () -> Unit) {
    val max = niva >= priser.size
    val pris = if (max) 0 else priser[niva]
    val redo = tornKopt && !max && dollar >= pris
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        Text(text = if (max) "$namn max" else "$namn ${niva + 1}/${priser.size} \$$pris", fontSize = 11.sp)
    }
}

/**
 * The label is namn[niva] until both levels are bought, then a fixed owned label. For example,
 * level 0 shows "Big $100".
 */
@Composable
fun BigHeatedKnapp(namn: List<String>, niva: Int, priser: List<Int>, dollar: Int, onKop: () -> Unit) {
    val max = niva >= priser.size
    val redo = !max && dollar >= (if (max) 0 else priser[niva])
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        Text(text = if (max) "Heated ✓" else namn[niva], fontSize = 11.sp)
    }
}

/**
 * A one-time purchase button. It is enabled while not yet owned and affordable, and shows a check
 * mark once owned.
 */
@Composable
fun UppgradKnapp(namn: String, pris: Int, tornKopt: Boolean, redanKopt: Boolean, dollar: Int, onKop: () -> Unit) {
    val redo = tornKopt && !redanKopt && dollar >= pris
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        Text(text = if (redanKopt) "$namn ✓" else "$namn \$$pris", fontSize = 11.sp)
    }
}

fun valjTier(totalt: Int, takt: Float): Int {
    // This is the highest tier whose threshold totalt reaches, e.g. 200 gives 2. A negative
    // totalt gives -1, hence the floor of 0.
    val maxTier = TIER_TROSKEL.indexOfLast { totalt >= it }.coerceAtLeast(0)
    // Exponentiell dragning → lägre tiers vanligast
    val medel = totalt.toFloat() / takt
    // 1 − nextFloat lies in (0, 1], so -ln(1 − u) is finite and exponentially distributed with
    // mean 1, and it is scaled by 0.5 + medel. For example, with u = 0.5 and medel 2 this gives ln
    // 2 × 2.5 ≈ 1.73, which truncates to tier 1, within the cap of 3 that 400 reaches.
    val tier = (-ln(1f - Random.nextFloat()) * (0.5f + medel)).toInt()
    return tier.coerceIn(0, maxTier)
}

/**
 * Rotates the velocity by a random angle in [−0.25, 0.25) radians. A rotation keeps the speed
 * unchanged, and the shot starts at the centre with the given damage.
 */
fun spridSkott(cx: Float, cy: Float, bx: Float, by: Float, skada: Int): Skott {
    val ang = (Random.nextFloat() - 0.5f) * 0.5f
    val c = cos(ang); val s = sin(ang)
    val nx = bx * c - by * s
    val ny = bx * s + by * c
    return Skott(cx, cy, nx, ny, skada)
}

/**
 * Picks a side (0 left, 1 right, 2 top, otherwise bottom), then a uniform point along it.
 */
fun slumpKant(bredd: Float, hojd: Float): Pair<Float, Float> = when (Random.nextInt(4)) {
    0 -> 0f to Random.nextFloat() * hojd
    1 -> bredd to Random.nextFloat() * hojd
    2 -> Random.nextFloat() * bredd to 0f
    else -> Random.nextFloat() * bredd to hojd
}

// Viktad slump av antal (1–6); vikterna förskjuts uppåt när totalt växer
fun valjAntal(totalt: Int): Int {
    // t maps 0 to 1500 spawns onto 0 to 1. Each band blends its weights linearly. At 0 spawns only
    // the weight for 1 is non-zero, so waves are single enemies, and from 1500 on no wave is a
    // single enemy.
    val t = (totalt.toFloat() / 1500f).coerceIn(0f, 1f)
    val v = if (t < 0.33f) {
        val b = t / 0.33f
        listOf(1f - 0.5f * b, 0.3f * b, 0.2f * b, 0f, 0f, 0f)
    } else if (t < 0.66f) {
        val b = (t - 0.33f) / 0.33f
        listOf(0.5f - b * 0.5f, 0.3f, 0.1f * b + 0.2f, 0.2f * b, 0.05f * b, 0f)
    } else {
        val b = (t - 0.66f) / 0.34f
        listOf(0f, (1 - b) * 0.15f, 0.5f, 0.2f, 0.15f, 0.05f * b)
    }
    // Roulette pick: r is uniform in [0, summa), and subtracting the weights in turn lands on an
    // index in proportion to its weight. For 750 spawns the weights are about 0.24, 0.30, 0.25,
    // 0.10 and 0.03.
    val summa = v.sum()
    var r = Random.nextFloat() * summa
    for (i in v.indices) {
        r -= v[i]
        if (r <= 0f) return i + 1
    }
    // Returned only if rounding leaves r above 0 after every weight.
    return 1
}

// Slumpad riktning som inte pekar mot en närliggande vägg
fun nyRiktningInat(x: Float, y: Float, bredd: Float, hojd: Float): Pair<Float, Float> {
    var dx = 0f
    var dy = 0f
    // Tries up to 20 random unit directions. It rejects any that points at or along a wall within
    // 55 px, which is also the bubble radius, so a bubble clamped to an edge always turns inward.
    for (i in 0..19) {
        val v = Random.nextFloat() * 2f * Math.PI.toFloat()
        dx = cos(v); dy = sin(v)
        if (x <= 55f && dx <= 0) continue
        if (x >= bredd - 55f && dx >= 0) continue
        if (y <= 55f && dy <= 0) continue
        if (y >= hojd - 55f && dy >= 0) continue
        return dx to dy
    }
    // Om ingen riktning hittas – ledda mot mitten
    val dx0 = bredd / 2f - x
    val dy0 = hojd / 2f - y
    val lang = hypot(dx0, dy0)
    // At the exact centre the direction toward the centre has zero length, so the fallback returns
    // straight up.
    return if (lang > 0f) (dx0 / lang) to (dy0 / lang) else 0f to -1f
}
