package org.bellerel.aasha.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.border
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.textMuted

// The labels are the texts that ScreeningViewModel.runInference writes to processingStage.
private val stages = listOf(
    ProcessingStage("Checking eye image…", Icons.Outlined.Visibility),
    ProcessingStage("Checking nail image…", Icons.Outlined.TouchApp),
    ProcessingStage("Checking palm image…", Icons.Outlined.PanTool),
    ProcessingStage("Combining screening signals…", Icons.Outlined.Insights),
)

/**
 * Shows the processing stages in turn: finished ones ticked, the current one marked.
 */
@Composable
fun ProcessingScreen(processingStage: String) {
    val current = stages.indexOfFirst { it.label == processingStage }
    Column(
        modifier = Modifier.fillMaxSize().background(background).padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "Analysing images",
            color = primaryDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(16.dp))
        LinearProgressIndicator(
            progress = { (current + 1) / stages.size.toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = primary,
            trackColor = border
        )
        Spacer(Modifier.height(24.dp))
        stages.forEachIndexed { index, stage ->
            val color = if (index <= current) primary else textMuted
            Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (index < current) Icons.Filled.CheckCircle else stage.icon, contentDescription = null, tint = color)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = stage.label,
                    color = if (index == current) primaryDark else color,
                    fontWeight = if (index == current) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
