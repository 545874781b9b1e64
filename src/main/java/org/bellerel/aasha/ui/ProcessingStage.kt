/*
 * Holds the label text and icon shown for one processing stage.
 */
package org.bellerel.aasha.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProcessingStage(val label: String, val icon: ImageVector)
