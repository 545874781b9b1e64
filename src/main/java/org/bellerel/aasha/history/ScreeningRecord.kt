package org.bellerel.aasha.history

import org.bellerel.aasha.ml.Tier

/**
 * Represents a single completed screening run saved to local device history.
 */
data class ScreeningRecord(
    val id: String,
    val patientName: String,
    val patientAge: Int,
    val timestamp: Long,
    val formattedDate: String,
    val tier: Tier,
    val positiveVotes: Int?
)
