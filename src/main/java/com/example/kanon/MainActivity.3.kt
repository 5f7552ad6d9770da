package com.example.kanon

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.random.Random

private val TIER_TROSKEL = listOf(0, 8000, 18000, 35000, 65000)

@Composable
fun NivaKnapp(namn: String, niva: Int, priser: List<Int>, tornKopt: Boolean, dollar: Int, onKop: () -> Unit) {
    val max = niva >= priser.size
    // Checking max first keeps priser[niva] within bounds.
    val pris = if (max) 0 else priser[niva]
    val har = tornKopt
    val redo = har && !max && dollar >= pris
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        Text(text = if (max) "$namn max" else "$namn ${niva + 1}/${priser.size} \$$pris", fontSize = 11.sp)
    }
}

@Composable
fun NivaKnapp2(namn: List<String>, niva: Int, priser: List<Int>, dollar: Int, onKop: () -> Unit) {
    val max = niva >= priser.size
    val redo = !max && dollar >= (if (max) 0 else priser[niva])
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        // namn needs at least priser.size entries.
        Text(text = if (max) "Heated ✓" else namn[niva], fontSize = 11.sp)
    }
}

@Composable
fun UppgradKnapp(namn: String, pris: Int, tornKopt: Boolean, redanKopt: Boolean, dollar: Int, onKop: () -> Unit) {
    val redo = tornKopt && !redanKopt && dollar >= pris
    Button(onClick = onKop, modifier = Modifier.padding(vertical = 2.dp), enabled = redo) {
        Text(text = if (redanKopt) "$namn ✓" else "$namn \$$pris", fontSize = 11.sp)
    }
}

fun valjTier(totalt: Int, takt: Float): Int {
    // This is the highest tier whose threshold totalt reaches, e.g. 20000 gives 2. A negative
    // totalt gives -1, hence the floor of 0.
    val maxTier = TIER_TROSKEL.indexOfLast { totalt >= it }.coerceAtLeast(0)
    // Exponentiell dragning → lägre tiers vanligast
    val medel = totalt.toFloat() / takt
    // nextFloat is in [0,1), so 1 - u stays in (0,1] and ln never reaches infinity. This gives an
    // exponential draw with mean 0.5 + medel, so low tiers are most common.
    val tier = (-ln(1f - Random.nextFloat()) * (0.5f + medel)).toInt()
    return tier.coerceIn(0, maxTier)
}

fun spridSkott(cx: Float, cy: Float, bx: Float, by: Float, skada: Int): Skott {
    // A rotation of up to ±0.25 rad keeps the length of (bx, by) unchanged.
    val ang = (Random.nextFloat() - 0.5f) * 0.5f
    val c = cos(ang); val s = sin(ang)
    val nx = bx * c - by * s
    val ny = bx * s + by * c
    return Skott(cx, cy, nx, ny, skada)
}

fun slumpKant(bredd: Float, hojd: Float): Pair<Float, Float> = when (Random.nextInt(4)) {
    0 -> 0f to Random.nextFloat() * hojd
    1 -> bredd to Random.nextFloat() * hojd
    2 -> Random.nextFloat() * bredd to 0f
    else -> Random.nextFloat() * bredd to hojd
}

// Viktad slump av antal (1–6); vikterna förskjuts uppåt när totalt växer
fun valjAntal(totalt: Int): Int {
    // At totalt 0 only the first weight is nonzero, so the result is always 1.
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
    val summa = v.sum()
    var r = Random.nextFloat() * summa
    for (i in v.indices) {
        r -= v[i]
        if (r <= 0f) return i + 1
    }
    // Float rounding can leave r slightly above zero after the last weight.
    return 1
}

// Slumpad riktning som inte pekar mot en närliggande vägg
fun nyRiktningInat(x: Float, y: Float, bredd: Float, hojd: Float): Pair<Float, Float> {
    var dx = 0f
    var dy = 0f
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
    val lang = hypot(dx0.toDouble(), dy0.toDouble()).toFloat()
    // At the exact centre the length is zero, so use straight up instead of dividing by zero.
    return if (lang > 0f) (dx0 / lang) to (dy0 / lang) else 0f to -1f
}
