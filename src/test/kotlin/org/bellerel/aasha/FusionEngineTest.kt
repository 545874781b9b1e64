package org.bellerel.aasha

import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.FusionEngine
import org.bellerel.aasha.ml.ModelResult
import org.bellerel.aasha.ml.Tier
import org.junit.Assert.assertEquals
import org.junit.Test

class FusionEngineTest {
    private fun result(part: BodyPart, score: Float, vote: Boolean = score >= 0.5f) =
        ModelResult(part, score, 0.5f, vote, qualityPassed = true, modelValid = true)

    private val eye = result(BodyPart.EYE, 0.8f)
    private val nail = result(BodyPart.NAIL, 0.2f)
    private val palm = result(BodyPart.PALM, 0.3f)

    private fun reason(eye: ModelResult?, nail: ModelResult?, palm: ModelResult?) =
        FusionEngine.fuse(eye, nail, palm).let { assertEquals(Tier.INCONCLUSIVE, it.finalTier); it.inconclusiveReason }

    @Test
    fun failedOrMissingPartsAreInconclusive() {
        assertEquals("NAIL_IMAGE_MISSING", reason(eye, null, palm))
        assertEquals("EYE_QUALITY_FAILED", reason(ModelResult.inconclusive(BodyPart.EYE, "EYE_QUALITY_FAILED"), nail, palm))
        assertEquals("PALM_MODEL_INVALID", reason(eye, nail, palm.copy(modelValid = false)))
        assertEquals("NAIL_SCORE_NAN", reason(eye, nail.copy(score = Float.NaN), palm))
        assertEquals("PALM_SCORE_OUT_OF_RANGE", reason(eye, nail, palm.copy(score = 1.5f)))
    }

    @Test
    fun votesDecideTheTier() {
        assertEquals(Tier.LOW, FusionEngine.fuse(eye.copy(vote = false), nail, palm).finalTier)
        assertEquals(Tier.MODERATE, FusionEngine.fuse(eye, nail, palm).finalTier)
        val two = FusionEngine.fuse(eye, nail, result(BodyPart.PALM, 0.9f))
        assertEquals(Tier.HIGH to 2, two.finalTier to two.positiveVotes)
    }
}
