/*
 * Builds the inline panel that shows the technical details of a fused result: a divider, two fixed
 * labels about the model setup, a vote tally, and one row each for eye, nail and palm. The
 * function extends AnimatedVisibilityScope, so it can only be called from inside an
 * AnimatedVisibility content block.
 */
package org.bellerel.aasha.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.FusionResult
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.textMuted

// ═══════════════════════════════════════════════════════════════
// TECHNICAL DETAILS (INLINE EXPANSION CONTENT)
// ═══════════════════════════════════════════════════════════════

@Composable
fun AnimatedVisibilityScope.ExpandableTechnicalDetailsContent(result: FusionResult) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        HorizontalDivider(color = primary.copy(alpha = 0.15f))
        Spacer(Modifier.height(12.dp))
        // Both labels are constant strings, so they read the same for every result.
        Text(
            text = "AI Architecture: EfficientNetB0 (Unquantized Float32)",
            color = primaryDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Sampling Engine: 10-Crop TenCrop TTA Ensembling Active",
            color = textMuted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(4.dp))
        // A null positiveVotes shows as 0, giving "Positive Votes: 0 / 3". The denominator is
        // fixed at 3, which matches the three body-part rows below.
        Text(
            text = "Positive Votes: ${result.positiveVotes ?: 0} / 3",
            color = primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // Each row pairs a body part with its own field of result. The order of these calls is the
        // on-screen order.
        TechnicalModelRow(BodyPart.EYE, result.eyeResult)
        Spacer(Modifier.height(8.dp))
        TechnicalModelRow(BodyPart.NAIL, result.nailResult)
        Spacer(Modifier.height(8.dp))
        TechnicalModelRow(BodyPart.PALM, result.palmResult)
    }
}
