package org.bellerel.aasha.ui

/**
 * Immutable per-particle parameters; being a data class gives value equality and copy().
 */
private data class Particle(
    val startAngle: Float,
    val startRadiusFrac: Float,
    val swirl: Float,
    val size: Float,
    val isRed: Boolean,
    val delayFrac: Float
)
