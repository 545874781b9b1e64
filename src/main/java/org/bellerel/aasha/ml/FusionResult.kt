/*
 * Holds the fused tier, vote count, per-part results and any inconclusive reason.
 */
package org.bellerel.aasha.ml

data class FusionResult(
    val finalTier: Tier,
    val positiveVotes: Int?,
    val eyeResult: ModelResult?,
    val nailResult: ModelResult?,
    val palmResult: ModelResult?,
    val inconclusiveReason: String?
)
