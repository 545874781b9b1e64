/*
 * Holds the intro description as a stored composable lambda with an AnimatedVisibilityScope
 * receiver, which IntroScreen passes as AnimatedVisibility content.
 */
package org.bellerel.aasha.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A single shared lambda instance, so IntroScreen passes the same object on every recomposition.
 */
internal object IntroScreenDescription {
  /**
   * The AnimatedVisibilityScope receiver means this block only runs as AnimatedVisibility content.
   * The text is fixed and centred, with 8 dp of horizontal padding.
   */
  val introDescription: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        text = "AASHA analyses three guided photos \u2014 your lower inner eyelid, index fingernail, and palm \u2014 entirely on this phone to provide an anaemia screening signal.",
        modifier = Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.onBackground,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
  }
}
