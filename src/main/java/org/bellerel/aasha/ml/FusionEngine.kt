/*
 * Combines the eye, nail and palm results into one risk tier by counting positive votes. fuse
 * first requires all three results. It then checks each in the order eye, nail, palm for failed
 * quality, an invalid model, a score that is not finite or lies outside 0 to 1, and a non-finite
 * threshold. The first problem found becomes the inconclusive reason.
 */
package org.bellerel.aasha.ml

object FusionEngine {

    fun fuse(eye: ModelResult?, nail: ModelResult?, palm: ModelResult?): FusionResult {
        if (eye == null) return inconclusive("EYE_IMAGE_MISSING", eye, nail, palm)
        if (nail == null) return inconclusive("NAIL_IMAGE_MISSING", eye, nail, palm)
        if (palm == null) return inconclusive("PALM_IMAGE_MISSING", eye, nail, palm)

        val results = listOf(eye, nail, palm)

        for (res in results) {
            if (!res.qualityPassed) {
                return inconclusive("${res.bodyPart.key.uppercase()}_QUALITY_FAILED", eye, nail, palm)
            }
            if (!res.modelValid) {
                return inconclusive("${res.bodyPart.key.uppercase()}_MODEL_INVALID", eye, nail, palm)
            }
            if (res.score.isInfinite() || res.score.isNaN()) {
                return inconclusive("${res.bodyPart.key.uppercase()}_SCORE_NAN", eye, nail, palm)
            }
            if (res.score < 0f || res.score > 1f) {
                return inconclusive("${res.bodyPart.key.uppercase()}_SCORE_OUT_OF_RANGE", eye, nail, palm)
            }
            if (res.threshold.isInfinite() || res.threshold.isNaN()) {
                return inconclusive("${res.bodyPart.key.uppercase()}_THRESHOLD_MISSING", eye, nail, palm)
            }
        }

        // Votes are taken as given; scores and thresholds are only validated here, never compared.
        // For example, eye and palm positive with nail negative gives 2 votes and Tier.HIGH.
        val positiveVotes = results.count { it.vote }

        val finalTier = when (positiveVotes) {
            0 -> Tier.LOW
            1 -> Tier.MODERATE
            2, 3 -> Tier.HIGH
            else -> Tier.INCONCLUSIVE
        }

        return FusionResult(
            finalTier = finalTier,
            positiveVotes = positiveVotes,
            eyeResult = eye,
            nailResult = nail,
            palmResult = palm,
            inconclusiveReason = null
        )
    }

    /**
     * Keeps whatever results were passed in, null or not, and leaves positiveVotes null.
     */
    private fun inconclusive(reason: String, eye: ModelResult?, nail: ModelResult?, palm: ModelResult?): FusionResult {
        return FusionResult(
            finalTier = Tier.INCONCLUSIVE,
            positiveVotes = null,
            eyeResult = eye,
            nailResult = nail,
            palmResult = palm,
            inconclusiveReason = reason
        )
    }
}
