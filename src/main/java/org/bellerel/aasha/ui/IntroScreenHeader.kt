/*
 * Holds the intro header as a stored composable lambda with an AnimatedVisibilityScope receiver: a
 * circular logo that pulses without end, followed by the app title and subtitle. The pulse is one
 * infinite transition whose scale value is applied to the image only at draw time. The logo's
 * layout box never changes size, so the title and subtitle below stay fixed while it pulses.
 */
package org.bellerel.aasha.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.R
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.surface
import org.bellerel.aasha.ui.theme.textMuted

/**
 * Only a holder for the lambda; IntroScreen reads logoHeader and passes it to AnimatedVisibility.
 */
internal object IntroScreenHeader {
  // Pulsing circular logo followed by the app title and subtitle.
  val logoHeader: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // Remembered inside the lambda, so the pulse starts over whenever the header leaves and
      // re-enters composition.
      val infiniteTransition = rememberInfiniteTransition(label = "intro_pulse")
      // Scale eases from 1.0 to 1.08 over 900 ms and back over 900 ms because of Reverse, so one
      // full pulse takes 1800 ms and never stops while shown.
      val logoScale by infiniteTransition.animateFloat(
          initialValue = 1.0f,
          targetValue = 1.08f,
          animationSpec = infiniteRepeatable(
              animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
              repeatMode = RepeatMode.Reverse
          ),
          label = "intro_heartbeat"
      )
      // The 110 dp circle minus 4 dp padding on each side leaves 102 dp for the 92 dp image.
      Box(
          modifier = Modifier
              .size(110.dp)
              .clip(CircleShape)
              .background(surface)
              .padding(4.dp),
          contentAlignment = Alignment.Center
      ) {
        // logoScale is read inside graphicsLayer, so each animation frame only redraws the image
        // and does not recompose the column.
        Image(
            painter = painterResource(R.drawable.logo_hd),
            contentDescription = "AASHA Logo",
            modifier = Modifier
                .size(92.dp)
                .graphicsLayer {
                  // Scaling here happens at draw time, so the image keeps its 92 dp layout size
                  // and the column below does not shift. At the 1.08 peak the image is about 99.4
                  // dp, still inside the 102 dp left in the box.
                  scaleX = logoScale
                  // Both axes use the same value, so the logo keeps its proportions while it
                  // pulses.
                  scaleY = logoScale
                }
        )
      }
      // Fixed gaps of 16 dp and 4 dp separate the logo, the title and the subtitle.
      Spacer(modifier = Modifier.height(16.dp))
      // The title and subtitle sit outside the scaled layer, so only the logo moves.
      Text(
          text = "AASHA",
          color = primaryDark,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.displayLarge
      )
      Spacer(modifier = Modifier.height(4.dp))
      Text(
          text = "Anaemia Screening Aid",
          color = textMuted,
          style = MaterialTheme.typography.titleMedium
      )
    }
  }
}
