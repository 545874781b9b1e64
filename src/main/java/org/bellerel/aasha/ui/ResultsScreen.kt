package org.bellerel.aasha.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.history.ScreeningRecord
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.FusionResult
import org.bellerel.aasha.ml.ModelResult
import org.bellerel.aasha.ml.Tier
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.border
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.surface
import org.bellerel.aasha.ui.theme.textMuted
import org.bellerel.aasha.ui.theme.textOnPrimary
import org.bellerel.aasha.ui.theme.tierColor

/** Headline, explanation and advice for each tier. */
private fun tierTexts(result: FusionResult): Triple<String, String, String> = when (result.finalTier) {
    Tier.LOW -> Triple(
        "Low anaemia risk",
        "None of the three photos showed signs of pallor.",
        "No action is needed now. Screen again if tiredness, dizziness or breathlessness appear."
    )
    Tier.MODERATE -> Triple(
        "Moderate anaemia risk",
        "One of the three photos showed signs of pallor.",
        "Consider a haemoglobin blood test at the nearest health centre."
    )
    Tier.HIGH -> Triple(
        "High anaemia risk",
        "${result.positiveVotes} of the three photos showed signs of pallor.",
        "Please get a haemoglobin blood test at a health centre soon."
    )
    Tier.INCONCLUSIVE -> Triple(
        "Screening inconclusive",
        "The photos could not all be assessed (${result.inconclusiveReason ?: "unknown reason"}).",
        "Retake the photos in good light, or get a haemoglobin blood test."
    )
}

@Composable
fun ResultsScreen(
    modifier: Modifier = Modifier,
    result: FusionResult,
    record: ScreeningRecord?,
    eyeBitmap: Bitmap?,
    nailBitmap: Bitmap?,
    palmBitmap: Bitmap?,
    onRestart: () -> Unit,
    onViewHistory: () -> Unit
) {
    var showDetails by remember { mutableStateOf(false) }
    val (headline, explanation, advice) = tierTexts(result)
    val color = tierColor(result.finalTier)

    Column(
        modifier = modifier.fillMaxSize().background(background).verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        Text("Screening Result", color = primaryDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (record != null) {
            Text("${record.patientName}, ${record.patientAge} years · ${record.formattedDate}", color = textMuted)
        }
        Spacer(Modifier.height(16.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(headline, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                Text(explanation, color = primaryDark)
                Spacer(Modifier.height(8.dp))
                Text(advice, color = primaryDark, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            CropThumbnail(BodyPart.EYE, eyeBitmap)
            CropThumbnail(BodyPart.NAIL, nailBitmap)
            CropThumbnail(BodyPart.PALM, palmBitmap)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "This is a screening aid, not a diagnosis. Only a blood test confirms anaemia.",
            color = textMuted,
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = { showDetails = !showDetails }) {
            Text(if (showDetails) "Hide technical details" else "Technical details", color = primary)
        }
        AnimatedVisibility(visible = showDetails) {
            ExpandableTechnicalDetailsContent(result)
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onRestart,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = textOnPrimary)
        ) {
            Text("New Screening", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onViewHistory, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text("View History", color = primary)
        }
    }
}

@Composable
private fun CropThumbnail(bodyPart: BodyPart, bitmap: Bitmap?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)).background(border),
            contentAlignment = Alignment.Center
        ) {
            if (bitmap != null && !bitmap.isRecycled) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "${bodyPart.displayName} crop",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Text("—", color = textMuted)
            }
        }
        Text(bodyPart.displayName, color = primaryDark, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * One model's line in the technical details: score, threshold and vote, or its error code.
 */
@Composable
internal fun TechnicalModelRow(bodyPart: BodyPart, result: ModelResult?) {
    Column(
        modifier = Modifier.fillMaxWidth().background(surface, RoundedCornerShape(10.dp)).padding(10.dp)
    ) {
        Text("${bodyPart.displayName} model", color = primaryDark, fontWeight = FontWeight.Bold)
        val detail = when {
            result == null -> "not available"
            result.errorCode != null -> "Error: ${result.errorCode}"
            else -> "Score %.3f · Threshold %.3f · %s".format(
                result.score, result.threshold, if (result.vote) "Higher risk" else "Lower risk"
            )
        }
        Text(detail, color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}
