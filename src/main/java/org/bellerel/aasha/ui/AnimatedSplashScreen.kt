/*
 * Shows a splash screen and calls onSplashFinished when its animation ends. Three coroutines start
 * together at first composition and run in parallel. Particles spiral into the centre over 1400
 * ms, the logo scales and fades in from 700 ms, and the two text lines slide up and fade in from
 * 1400 ms. The text coroutine waits a further 900 ms before the callback, so the callback fires
 * about 3000 ms after start. The particle set is built once from a fixed seed, and the Canvas
 * redraws it each frame from the convergence progress.
 */
package org.bellerel.aasha.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.bellerel.aasha.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val BackgroundTop = Color(0xFFFFFFFF)
private val BackgroundBottom = Color(0xFFF8FAFC)
private val ParticleRed = Color(0xFFE53935)
private val ParticleDark = Color(0xFF1A2749)

/**
 * The callback time is TEXT_REVEAL_DELAY_MS + TEXT_REVEAL_DURATION_MS + HOLD_MS = 1400 + 700 + 900
 * = 3000 ms; the other timings only need to finish before that.
 */
private const val PARTICLE_COUNT = 90
private const val CONVERGE_DURATION_MS = 1400
private const val LOGO_REVEAL_DELAY_MS = 700
private const val LOGO_REVEAL_DURATION_MS = 800
private const val TEXT_REVEAL_DELAY_MS = 1400
private const val TEXT_REVEAL_DURATION_MS = 700
private const val HOLD_MS = 900

/**
 * startAngle and swirl are in degrees. startRadiusFrac scales half the canvas's shorter side, size
 * is the circle radius in pixels, and delayFrac is the share of convergence progress that passes
 * before the particle moves.
 */
private class Particle(
    val startAngle: Float,
    val startRadiusFrac: Float,
    val swirl: Float,
    val size: Float,
    val isRed: Boolean,
    val delayFrac: Float
)

/**
 * The fixed seed gives the same layout every launch: angle 0–360, radius fraction 0.35–1.0, swirl
 * −60 to +60, size 2–5.5, about 65% red, delay 0–0.25.
 */
private fun randomParticles(count: Int, seed: Int = 42): List<Particle> {
    val rnd = Random(seed)
    return List(count) {
        Particle(
            startAngle = rnd.nextFloat() * 360f,
            startRadiusFrac = 0.35f + rnd.nextFloat() * 0.65f,
            swirl = (rnd.nextFloat() - 0.5f) * 120f,
            size = 2f + rnd.nextFloat() * 3.5f,
            isRed = rnd.nextFloat() < 0.65f,
            delayFrac = rnd.nextFloat() * 0.25f
        )
    }
}

@Composable
fun AnimatedSplashScreen(onSplashFinished: () -> Unit) {
    // remember keeps the particles and the three progress values across recompositions; without it
    // each recomposition would rebuild them and restart from 0.
    val particles = remember { randomParticles(PARTICLE_COUNT) }
    val convergeProgress = remember { Animatable(0f) }
    val logoProgress = remember { Animatable(0f) }
    val textProgress = remember { Animatable(0f) }

    // Keyed on Unit, each effect starts once and is not relaunched on recomposition; if the screen
    // leaves composition the effects are cancelled and onSplashFinished is never called.
    LaunchedEffect(Unit) {
        convergeProgress.animateTo(1f, tween(CONVERGE_DURATION_MS, easing = EaseOutCubic))
    }
    LaunchedEffect(Unit) {
        delay(LOGO_REVEAL_DELAY_MS.toLong())
        logoProgress.animateTo(1f, tween(LOGO_REVEAL_DURATION_MS, easing = EaseOutCubic))
    }
    LaunchedEffect(Unit) {
        delay(TEXT_REVEAL_DELAY_MS.toLong())
        textProgress.animateTo(1f, tween(TEXT_REVEAL_DURATION_MS, easing = EaseOutCubic))
        // animateTo suspends until the text animation completes, so this hold starts at 2100 ms.
        delay(HOLD_MS.toLong())
        onSplashFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BackgroundTop, BackgroundBottom))),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading convergeProgress.value inside the draw lambda makes the Canvas redraw on
            // every animation frame.
            drawParticles(particles, convergeProgress.value)
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
        ) {
            Image(
                painter = painterResource(R.drawable.logo_hd),
                contentDescription = "AASHA logo",
                modifier = Modifier
                    .size(160.dp)
                    .scale(0.7f + 0.3f * logoProgress.value)
                    .alpha(logoProgress.value)
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "AASHA",
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Bold,
                fontSize = 34.sp,
                letterSpacing = 2.sp,
                color = Color(0xFF0A3026),
                modifier = Modifier
                    .alpha(textProgress.value)
                    .offset(y = (12f * (1f - textProgress.value)).dp)
            )
            Text(
                text = "Anaemia Screening Aid",
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                letterSpacing = 0.5.sp,
                color = Color(0xFF5A6E6B),
                modifier = Modifier
                    .padding(top = 6.dp)
                    .alpha(textProgress.value)
                    .offset(y = (12f * (1f - textProgress.value)).dp)
            )
        }
    }
}

// Particles spiral in towards the centre as progress advances and fade out near the end.
private fun DrawScope.drawParticles(
    particles: List<Particle>,
    rawProgress: Float
) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Multiplied by 0.5 below, so no particle starts farther than half the shorter side from the
    // centre.
    val maxRadius = minOf(size.width, size.height)

    particles.forEach { p ->
        val local = ((rawProgress - p.delayFrac) / (1f - p.delayFrac)).coerceIn(0f, 1f)
        // Quadratic ease-out on top of the tween's easing: local 0.5 gives 0.75.
        val eased = 1f - (1f - local) * (1f - local)
        // The radius shrinks to 0 at eased 1, e.g. fraction 0.8 with a 400 px shorter side starts
        // at 160 px.
        val radius = p.startRadiusFrac * maxRadius * 0.5f * (1f - eased)
        // The angle starts offset by swirl and unwinds back to startAngle, which makes the spiral.
        val angle = p.startAngle + p.swirl * (1f - eased)
        val rad = Math.toRadians(angle.toDouble())
        val x = cx + (radius * cos(rad)).toFloat()
        val y = cy + (radius * sin(rad)).toFloat()
        // Alpha fades linearly over the last 15% of eased, e.g. 0.925 gives 0.5 and 1.0 gives 0.
        val alpha = if (eased > 0.85f) ((1f - (eased - 0.85f) / 0.15f).coerceIn(0f, 1f)) else 1f
        drawCircle(
            color = (if (p.isRed) ParticleRed else ParticleDark).copy(alpha = alpha),
            radius = p.size,
            center = Offset(x, y)
        )
    }
}
