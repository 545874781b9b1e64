/*
 * Entry screen: a scrollable, centred column holding the animated logo header and the description
 * from IntroScreenHeader and IntroScreenDescription, then Start Screening and View History
 * buttons. It keeps no state of its own. Both buttons only call the lambdas passed in, so what
 * Start does depends entirely on the caller.
 */
package org.bellerel.aasha.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.textOnPrimary

/**
 * Intro screen: the logo header and description, then the two entry actions.
 */
@Composable
fun IntroScreen(onStart: () -> Unit, onViewHistory: () -> Unit) {
    // Scrolling keeps both buttons reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // visible is fixed to true, so the header is never hidden. The wrapper only supplies the
        // AnimatedVisibilityScope that the stored lambda needs.
        AnimatedVisibility(visible = true, content = IntroScreenHeader.logoHeader)
        Spacer(Modifier.height(24.dp))
        // Same pattern for the description block.
        AnimatedVisibility(visible = true, content = IntroScreenDescription.introDescription)
        Spacer(Modifier.height(32.dp))
        // onStart is the first positional parameter, so callers that pass it without a name depend
        // on this order.
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = textOnPrimary)
        ) {
            Text("Start Screening", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onViewHistory,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("View History", color = primary, fontWeight = FontWeight.SemiBold)
        }
    }
}
