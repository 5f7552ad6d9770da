/*
 * Resets, draws and runs the shop for a cannon-and-towers game, using Compose state cells that the
 * caller creates and passes in by reference. Every function reads or writes those shared
 * MutableState and SnapshotStateList objects in place, so composables reading them recompose after
 * a change. The start entry points read the chosen start money and hand it, with a fixed speed
 * value, to the reset routine. That routine clears the enemy, shot and explosion lists and returns
 * every level, flag and timer to its opening value. The draw routine records the canvas size and
 * paints the cannon, enemies, explosions and shots each frame, while the purchase functions deduct
 * fixed prices and raise levels or set ownership flags.
 */
package com.example.kanon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI

// Accessors for the game's state cells, the start-of-game reset, and the drawing and shop helpers.

private fun getManuellVinkel(manuellVinkel: MutableState<Float>): Float = manuellVinkel.value
/**
 * Each getter and setter pair just reads or writes `.value`; the writes go through Compose's
 * snapshot system, so any composable or draw block that read the cell is invalidated.
 */
private fun setManuellVinkel(manuellVinkel: MutableState<Float>, value: Float) {
    manuellVinkel.value = value
}

private fun getManuellSedanSkott(manuellSedanSkott: MutableState<Int>): Int = manuellSedanSkott.value
private fun setManuellSedanSkott(manuellSedanSkott: MutableState<Int>, value: Int) {
    manuellSedanSkott.value = value
}

private fun getBigHeatedNiva(bigHeatedNiva: MutableState<Int>): Int = bigHeatedNiva.value
private fun setBigHeatedNiva(bigHeatedNiva: MutableState<Int>, value: Int) {
    bigHeatedNiva.value = value
}

private fun getSplitNiva(splitNiva: MutableState<Int>): Int = splitNiva.value
private fun setSplitNiva(splitNiva: MutableState<Int>, value: Int) {
    splitNiva.value = value
}

private fun getRubberNiva(rubberNiva: MutableState<Int>): Int = rubberNiva.value
private fun setRubberNiva(rubberNiva: MutableState<Int>, value: Int) {
    rubberNiva.value = value
}

private fun getBredd(bredd: MutableState<Float>): Float = bredd.value
private fun setBredd(bredd: MutableState<Float>, value: Float) {
    bredd.value = value
}

private fun getHojd(hojd: MutableState<Float>): Float = hojd.value
private fun setHojd(hojd: MutableState<Float>, value: Float) {
    hojd.value = value
}

private fun getHarNova(harNova: MutableState<Boolean>): Boolean = harNova.value
private fun setHarNova(harNova: MutableState<Boolean>, value: Boolean) {
    harNova.value = value
}

private fun getHarNuke(harNuke: MutableState<Boolean>): Boolean = harNuke.value
private fun setHarNuke(harNuke: MutableState<Boolean>, value: Boolean) {
    harNuke.value = value
}

private fun getHarFlower(harFlower: MutableState<Boolean>): Boolean = harFlower.value
private fun setHarFlower(harFlower: MutableState<Boolean>, value: Boolean) {
    harFlower.value = value
}

private fun getForlorat(forlorat: MutableState<Boolean>): Boolean = forlorat.value
private fun setForlorat(forlorat: MutableState<Boolean>, value: Boolean) {
    forlorat.value = value
}

private fun getTick(tick: MutableState<Long>): Long = tick.value
private fun setTick(tick: MutableState<Long>, value: Long) {
    tick.value = value
}

private fun getDollar(dollar: MutableState<Int>): Int = dollar.value
private fun setDollar(dollar: MutableState<Int>, value: Int) {
    dollar.value = value
}

private fun getPausad(pausad: MutableState<Boolean>): Boolean = pausad.value
private fun setPausad(pausad: MutableState<Boolean>, value: Boolean) {
    pausad.value = value
}

private fun getTotaltSpawnat(totaltSpawnat: MutableState<Int>): Int = totaltSpawnat.value
private fun setTotaltSpawnat(totaltSpawnat: MutableState<Int>, value: Int) {
    totaltSpawnat.value = value
}

private fun getTierTakt(tierTakt: MutableState<Float>): Float = tierTakt.value
private fun setTierTakt(tierTakt: MutableState<Float>, value: Float) {
    tierTakt.value = value
}

/**
 * Mutates the passed-in collections and cells in place rather than creating new ones, so every
 * holder of these references sees the fresh game. It needs `torn` to hold at least three towers,
 * because it indexes 0, 1 and 2 directly.
 */
private fun startSpel(fiender: SnapshotStateList<Fiende>, skott: SnapshotStateList<Skott>, explosioner: SnapshotStateList<Explosion>, torn: List<Torn>, dollar: MutableState<Int>, totaltSpawnat: MutableState<Int>, tierTakt: MutableState<Float>, manuellVinkel: MutableState<Float>, manuellSedanSkott: MutableState<Int>, bigHeatedNiva: MutableState<Int>, splitNiva: MutableState<Int>, rubberNiva: MutableState<Int>, harNova: MutableState<Boolean>, harNuke: MutableState<Boolean>, harFlower: MutableState<Boolean>, forlorat: MutableState<Boolean>, takt: Float, pengar: Int): Unit {
    // Clearing the three lists first means no enemy, shot or explosion from the previous round is
    // drawn or updated after the restart.
    fiender.clear();
    skott.clear();
    explosioner.clear();
    // The balance is set to `pengar` outright, not added to the old balance.
    setDollar(dollar, pengar);
    setTotaltSpawnat(totaltSpawnat, 0);
    setTierTakt(tierTakt, takt);
    // Upgrade levels and the grenade flag are reset on every tower in the list, but only the first
    // three have their bought flag cleared.
    for (t in torn) {
        t.smgNiva = 0;
        t.shotgunNiva = 0;
        t.harGranat = false;
        t.apNiva = 0;
    }
    torn[0].kopt = false;
    torn[1].kopt = false;
    torn[2].kopt = false;
    // Staggered start so the towers don't all fire on the same tick.
    torn[0].sedanSkott = 0;
    torn[1].sedanSkott = 8;
    torn[2].sedanSkott = 16;
    // Point the cannon straight up.
    setManuellVinkel(manuellVinkel, -PI.toFloat() / 2f);
    setManuellSedanSkott(manuellSedanSkott, 0);
    setBigHeatedNiva(bigHeatedNiva, 0);
    setSplitNiva(splitNiva, 0);
    setRubberNiva(rubberNiva, 0);
    setHarNova(harNova, false);
    setHarNuke(harNuke, false);
    setHarFlower(harFlower, false);
    setForlorat(forlorat, false);
}

internal fun drawSpel(kanonRadie: Float, fiender: SnapshotStateList<Fiende>, explosioner: SnapshotStateList<Explosion>, skott: SnapshotStateList<Skott>, bredd: MutableState<Float>, hojd: MutableState<Float>, tick: MutableState<Long>, manuellVinkel: MutableState<Float>, drawScope: DrawScope): Unit {
    // The canvas size is stored on every draw, so code outside the draw pass can read the current
    // width and height.
    setBredd(bredd, drawScope.size.width);
    setHojd(hojd, drawScope.size.height);
    // The cannon sits at the canvas centre; for example, a 1080×1920 canvas puts it at (540, 960).
    val cx: Float = drawScope.size.width / 2f;
    val cy: Float = drawScope.size.height / 2f;
    // Reading the tick state makes the canvas redraw on every game tick.
    getTick(tick);
    drawScope.drawCircle(Color.Magenta, kanonRadie, Offset(cx, cy));
    val pipLangd: Float = 55.0f;
    val pipBredd: Float = 16.0f;
    // The stored angle is in radians, but DrawScope.rotate takes degrees; −π/2 becomes −90.
    val vinkel: Float = Math.toDegrees(getManuellVinkel(manuellVinkel).toDouble()).toFloat();
    // The barrel is drawn pointing right and rotated around the cannon's centre.
    drawScope.rotate(vinkel, Offset(cx, cy)) {
        // The rectangle starts at the cannon centre and runs 55 px along +x, with y offset by half
        // its 16 px width, so the pivot sits on the barrel's centre line.
        drawRect(Color.Magenta, Offset(cx, cy - pipBredd / 2.0f), Size(pipLangd, pipBredd));
    }
    for (f in fiender) {
        // Bubble enemies are drawn as a 6 px ring, and all other enemies as filled discs of the
        // same radius.
        if (f.arBubbla) {
            drawScope.drawCircle(f.farg, f.radie, Offset(f.x, f.y), style = Stroke(6.0f));
        } else {
            drawScope.drawCircle(f.farg, f.radie, Offset(f.x, f.y));
        }
    }
    for (expl in explosioner) {
        // Explosions fade out as their remaining time runs down.
        val alpha: Float = expl.kvar / 12.0f * 0.6f;
        val expFarg: Color = Color(0xFFFF6600).copy(alpha = alpha);
        drawScope.drawCircle(expFarg, expl.radie, Offset(expl.x, expl.y));
    }
    for (s in skott) {
        // The checks run in order, so a grenade shot is orange even if it is also from a split.
        // Piercing shots share the same orange, split shots are green, and all others are magenta.
        val farg2: Color = if (s.arGranat) Color(0xFFFF6600) else if (s.piercar) Color(0xFFFF6600) else if (s.franSplit) Color(0xFF00CC33) else Color.Magenta;
        drawScope.drawCircle(farg2, s.radie, Offset(s.x, s.y));
    }
}

/**
 * Deducts 25 and marks the first tower bought without checking the balance, so the caller must
 * make sure the player can afford it.
 */
internal fun buyTorn1(torn: List<Torn>, dollar: MutableState<Int>): Unit {
    setDollar(dollar, getDollar(dollar) - 25);
    torn[0].kopt = true;
}

/**
 * Takes an absolute new balance rather than a price, the same shape as TornKolumn's `setDollar`
 * parameter, which receives `dollar` minus a price.
 */
internal fun onTorn1DollarChanged(dollar: MutableState<Int>, saldo: Int): Unit {
    setDollar(dollar, saldo);
}

internal fun buyTorn2(torn: List<Torn>, dollar: MutableState<Int>): Unit {
    setDollar(dollar, getDollar(dollar) - 100);
    torn[1].kopt = true;
}

internal fun onTorn2DollarChanged(dollar: MutableState<Int>, saldo: Int): Unit {
    setDollar(dollar, saldo);
}

internal fun buyTorn3(torn: List<Torn>, dollar: MutableState<Int>): Unit {
    setDollar(dollar, getDollar(dollar) - 1000);
    torn[2].kopt = true;
}

internal fun onTorn3DollarChanged(dollar: MutableState<Int>, saldo: Int): Unit {
    setDollar(dollar, saldo);
}

internal fun upgradeBigHeated(dollar: MutableState<Int>, bigHeatedNiva: MutableState<Int>): Unit {
    // The price is picked by the current level before the level is raised: at level 0 it costs
    // 100, and at level 1 it costs 200. The list has two entries, so the caller must only call
    // this while the level is below 2, or the index throws.
    setDollar(dollar, getDollar(dollar) - listOf(100, 200)[getBigHeatedNiva(bigHeatedNiva)]);
    setBigHeatedNiva(bigHeatedNiva, getBigHeatedNiva(bigHeatedNiva) + 1);
}

internal fun upgradeSplit(dollar: MutableState<Int>, splitNiva: MutableState<Int>): Unit {
    // Level 0, 1 and 2 cost 200, 500 and 1000, which is 1700 for all three. A call at level 3
    // indexes past the list.
    setDollar(dollar, getDollar(dollar) - listOf(200, 500, 1000)[getSplitNiva(splitNiva)]);
    setSplitNiva(splitNiva, getSplitNiva(splitNiva) + 1);
}

internal fun upgradeRubber(dollar: MutableState<Int>, rubberNiva: MutableState<Int>): Unit {
    // Level 0, 1 and 2 cost 150, 400 and 800; the same three-level limit applies.
    setDollar(dollar, getDollar(dollar) - listOf(150, 400, 800)[getRubberNiva(rubberNiva)]);
    setRubberNiva(rubberNiva, getRubberNiva(rubberNiva) + 1);
}

internal fun buyNova(dollar: MutableState<Int>, harNova: MutableState<Boolean>): Unit {
    // A flat 1000 is charged, and the ownership flag is set to true.
    setDollar(dollar, getDollar(dollar) - 1000);
    setHarNova(harNova, true);
}

internal fun buyNuke(dollar: MutableState<Int>, harNuke: MutableState<Boolean>): Unit {
    setDollar(dollar, getDollar(dollar) - 1000);
    setHarNuke(harNuke, true);
}

internal fun buyFlower(dollar: MutableState<Int>, harFlower: MutableState<Boolean>): Unit {
    setDollar(dollar, getDollar(dollar) - 1000);
    setHarFlower(harFlower, true);
}

/**
 * Clears only the paused flag; no other game state is touched.
 */
internal fun closePausad(pausad: MutableState<Boolean>): Unit {
    setPausad(pausad, false);
}

/**
 * Shows one tower's title, its buy button or a bought label, and four upgrade rows. All spending
 * goes through the `setDollar` callback with an already-reduced balance.
 */
@Composable
fun TornKolumn(
    titel: String,
    torn: Torn,
    tornPris: Int,
    dollar: Int,
    onKopTorn: () -> Unit,
    setDollar: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = titel,
            color = Color.White,
            fontSize = 16.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Once bought, the buy button is replaced by a green label, so it cannot be pressed again
        // from here.
        if (torn.kopt) {
            Text(text = "Köpt", color = Color.Green)
        } else {
            // The button is enabled when the balance equals the price, so buying with exactly 25
            // for a price of 25 leaves 0.
            Button(
                onClick = onKopTorn,
                enabled = dollar >= tornPris,
            ) {
                Text(text = "$" + tornPris)
            }
        }
        Spacer(Modifier.height(8.dp))

        // `dollar` is a remember key because the lambda captures the Int value, and a stale
        // capture would compute the new balance from an old one. The tower's levels are read
        // through the `torn` reference at click time, so they need no key.
        val onKopSmg: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - SMG_PRISER[torn.smgNiva]); torn.smgNiva += 1 }
        }
        NivaKnapp("SMG", torn.smgNiva, SMG_PRISER, torn.kopt, dollar, onKopSmg)

        val onKopShot: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - SHOTGUN_PRISER[torn.shotgunNiva]); torn.shotgunNiva += 1 }
        }
        NivaKnapp("Shot", torn.shotgunNiva, SHOTGUN_PRISER, torn.kopt, dollar, onKopShot)

        val onKopGranat: () -> Unit = remember(dollar, setDollar, torn) {
            { setDollar(dollar - GRANAT_PRIS); torn.harGranat = true }
        }
        UppgradKnapp("Granat", GRANAT_PRIS, torn.kopt, torn.harGranat, dollar, onKopGranat)

        // The AP price is indexed by the level at click time, and the same three-entry list is
        // passed to NivaKnapp below, so the price shown and the price charged come from matching
        // tables.
        val onKopAp: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - listOf(500, 1000, 2000)[torn.apNiva]); torn.apNiva += 1 }
        }
        NivaKnapp("AP", torn.apNiva, listOf(500, 1000, 2000), torn.kopt, dollar, onKopAp)
    }
}

/**
 * Reads the chosen start money at call time, so a preset set just before starting is the one used.
 */
private fun spelStartPengar(startPengar: MutableState<Int>): Int {
    return startPengar.value
}

private fun spelSetStartPengar(startPengar: MutableState<Int>, value: Int) {
    startPengar.value = value
}

/**
 * The preset setters overwrite the stored start money with 0, 1000, 10000 or 100000; they must be
 * called before a start function for their value to take effect.
 */
fun spelSetStartPengarToZero(startPengar: MutableState<Int>) {
    spelSetStartPengar(startPengar, 0)
}

fun spelSetStartPengarTo1000(startPengar: MutableState<Int>) {
    spelSetStartPengar(startPengar, 1000)
}

fun spelSetStartPengarTo10000(startPengar: MutableState<Int>) {
    spelSetStartPengar(startPengar, 10000)
}

fun spelSetStartPengarTo100000(startPengar: MutableState<Int>) {
    spelSetStartPengar(startPengar, 100000)
}

// Starts a game with the given speed value and the chosen start money.
fun spelStartAt300(
    startPengar: MutableState<Int>,
    fiender: SnapshotStateList<Fiende>,
    skott: SnapshotStateList<Skott>,
    explosioner: SnapshotStateList<Explosion>,
    torn: List<Torn>,
    dollar: MutableState<Int>,
    totaltSpawnat: MutableState<Int>,
    tierTakt: MutableState<Float>,
    manuellVinkel: MutableState<Float>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Boolean>,
) {
    // Passes 300f as `takt`, which startSpel stores in `tierTakt`, together with the current start
    // money.
    startSpel(
        fiender,
        skott,
        explosioner,
        torn,
        dollar,
        totaltSpawnat,
        tierTakt,
        manuellVinkel,
        manuellSedanSkott,
        bigHeatedNiva,
        splitNiva,
        rubberNiva,
        harNova,
        harNuke,
        harFlower,
        forlorat,
        300f,
        spelStartPengar(startPengar)
    )
}

/**
 * Identical to spelStartAt300 except that `tierTakt` is reset to 200f.
 */
fun spelStartAt200(
    startPengar: MutableState<Int>,
    fiender: SnapshotStateList<Fiende>,
    skott: SnapshotStateList<Skott>,
    explosioner: SnapshotStateList<Explosion>,
    torn: List<Torn>,
    dollar: MutableState<Int>,
    totaltSpawnat: MutableState<Int>,
    tierTakt: MutableState<Float>,
    manuellVinkel: MutableState<Float>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Boolean>,
) {
    // Reads the start money only now, so changing the preset after this call has no effect on the
    // running game.
    startSpel(
        fiender,
        skott,
        explosioner,
        torn,
        dollar,
        totaltSpawnat,
        tierTakt,
        manuellVinkel,
        manuellSedanSkott,
        bigHeatedNiva,
        splitNiva,
        rubberNiva,
        harNova,
        harNuke,
        harFlower,
        forlorat,
        200f,
        spelStartPengar(startPengar)
    )
}

/**
 * Identical to the other start functions except that `tierTakt` is reset to 150f.
 */
fun spelStartAt150(
    startPengar: MutableState<Int>,
    fiender: SnapshotStateList<Fiende>,
    skott: SnapshotStateList<Skott>,
    explosioner: SnapshotStateList<Explosion>,
    torn: List<Torn>,
    dollar: MutableState<Int>,
    totaltSpawnat: MutableState<Int>,
    tierTakt: MutableState<Float>,
    manuellVinkel: MutableState<Float>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Boolean>,
) {
    // Like the other start functions, this resets all shared state through startSpel, including
    // all bought towers and upgrades.
    startSpel(
        fiender,
        skott,
        explosioner,
        torn,
        dollar,
        totaltSpawnat,
        tierTakt,
        manuellVinkel,
        manuellSedanSkott,
        bigHeatedNiva,
        splitNiva,
        rubberNiva,
        harNova,
        harNuke,
        harFlower,
        forlorat,
        150f,
        spelStartPengar(startPengar)
    )
}
