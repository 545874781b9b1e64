package org.bellerel.aasha.camera

/**
 * Normalized guide rectangle (0..1 coordinates) representing
 * where the user should position their body part in the camera frame.
 */
data class NormalizedGuideRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
