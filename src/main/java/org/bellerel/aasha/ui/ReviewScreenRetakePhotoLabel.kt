/*
 * Supplies the "Retake Photo" label as a composable lambda with a RowScope receiver, so it can
 * fill row-based content slots such as a Material3 Button's.
 */
package org.bellerel.aasha.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.bellerel.aasha.ui.theme.primary

/**
 * Held as a value rather than a function, so it can be passed directly as a content argument
 * without wrapping it in a new lambda.
 */
internal val reviewScreenRetakePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Retake Photo",
        color = primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )
}
