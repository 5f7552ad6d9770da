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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Must be assigned before TornKolumn first composes, since reading an unset lateinit throws
 * UninitializedPropertyAccessException.
 */
private lateinit var SMG_PRISER: List<Int>

private lateinit var SHOTGUN_PRISER: List<Int>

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
        // Once bought, the price button is replaced by a label, so a tower cannot be bought twice
        // here.
        if (torn.kopt) {
            Text(text = "Köpt", color = Color.Green)
        } else {
            val onKopTornLocal: () -> Unit = onKopTorn
            // An equal balance is enough, so buying can leave exactly 0.
            val enabledLocal: Boolean = dollar >= tornPris
            Button(
                onClick = onKopTornLocal,
                enabled = enabledLocal,
            ) {
                Text(text = "$" + tornPris)
            }
        }
        Spacer(Modifier.height(8.dp))

        // Keyed on dollar so the lambda subtracts from the current balance; without that key a
        // click would use the balance from an earlier composition. The level is read from torn
        // when clicked, and the price is charged before the level rises: at smgNiva 0 it costs
        // SMG_PRISER[0] and leaves smgNiva at 1.
        val onKopSmg: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - SMG_PRISER[torn.smgNiva]); torn.smgNiva += 1 }
        }
        NivaKnapp("SMG", torn.smgNiva, SMG_PRISER, torn.kopt, dollar, onKopSmg)

        val onKopShot: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - SHOTGUN_PRISER[torn.shotgunNiva]); torn.shotgunNiva += 1 }
        }
        NivaKnapp("Shot", torn.shotgunNiva, SHOTGUN_PRISER, torn.kopt, dollar, onKopShot)

        val onKopGranat: () -> Unit = remember(dollar, setDollar, torn) {
            { setDollar(dollar - 100); torn.harGranat = true }
        }
        // The 100 shown here must match the 100 charged in onKopGranat.
        UppgradKnapp("Granat", 100, torn.kopt, torn.harGranat, dollar, onKopGranat)

        // AP prices go by apNiva: level 0 costs 500, 1 costs 1000, 2 costs 2000. apNiva must be
        // 0..2 when clicked, or the index throws.
        val onKopAp: () -> Unit = remember(setDollar, dollar, torn) {
            { setDollar(dollar - listOf(500, 1000, 2000)[torn.apNiva]); torn.apNiva += 1 }
        }
        // This price list must match the one charged in onKopAp above.
        NivaKnapp("AP", torn.apNiva, listOf(500, 1000, 2000), torn.kopt, dollar, onKopAp)
    }
}

/**
 * Reads the value at call time, so a game starts with the money chosen last.
 */
private fun spelStartPengar(startPengar: MutableState<Int>): Int {
    return startPengar.value
}

private fun spelSetStartPengar(startPengar: MutableState<Int>, value: Int) {
    startPengar.value = value
}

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
    manuellVinkel: MutableState<Float?>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Int>,
) {
    spelStarta(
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
 * Same as spelStartAt300, with speed value 200.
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
    manuellVinkel: MutableState<Float?>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Int>,
) {
    spelStarta(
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
 * Same as spelStartAt300, with speed value 150.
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
    manuellVinkel: MutableState<Float?>,
    manuellSedanSkott: MutableState<Int>,
    bigHeatedNiva: MutableState<Int>,
    splitNiva: MutableState<Int>,
    rubberNiva: MutableState<Int>,
    harNova: MutableState<Boolean>,
    harNuke: MutableState<Boolean>,
    harFlower: MutableState<Boolean>,
    forlorat: MutableState<Int>,
) {
    spelStarta(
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
