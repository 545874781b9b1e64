/*
 * Records one body part's inference outcome: score, threshold, vote, quality and validity flags,
 * timing and an optional error code.
 */
package org.bellerel.aasha.ml

data class ModelResult(
    val bodyPart: BodyPart,
    val score: Float,
    val threshold: Float,
    val vote: Boolean,
    val qualityPassed: Boolean,
    val modelValid: Boolean,
    val inferenceTimeMs: Long = 0L,
    val errorCode: String? = null,
) {
    companion object {
        /**
         * NaN score and threshold mark that no value exists, inferenceTimeMs stays 0, and reason
         * becomes errorCode.
         */
        fun inconclusive(bodyPart: BodyPart, reason: String) = ModelResult(
            bodyPart      = bodyPart,
            score         = Float.NaN,
            threshold     = Float.NaN,
            vote          = false,
            qualityPassed = false,
            modelValid    = false,
            errorCode     = reason,
        )
    }
}
