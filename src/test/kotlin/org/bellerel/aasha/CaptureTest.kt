package org.bellerel.aasha

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.bellerel.aasha.camera.QualityAnalyzer
import org.bellerel.aasha.camera.QualityState
import org.bellerel.aasha.history.ScreeningHistoryRepository
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.Tier
import org.bellerel.aasha.screening.ScreeningStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CaptureTest {
    private val rules = appRule(grantCamera = true)
    @get:Rule val chain = rules.first
    private val rule = rules.second

    private fun toCapture() {
        rule.passSplash()
        rule.viewModel.setPatientName("Asha")
        rule.viewModel.setPatientAge("30")
        rule.viewModel.proceedToCapture()
        rule.waitForIdle()
    }

    @Test
    fun captureScreenShowsEachPartWithItsLiveQuality() {
        toCapture()
        for (part in BodyPart.entries) {
            rule.viewModel.navigateTo(ScreeningStep.valueOf("${part.name}_CAPTURE"))
            rule.viewModel.updateQualityState(part, QualityState.LOOKS_GOOD)
            rule.waitForIdle()
            rule.onNodeWithText("${part.displayName} Capture").assertExists()
            rule.onNodeWithText("Looks good — ready to capture").assertExists()
        }
        // No camera device here: takePicture ends in CaptureImageCallback.onError, which re-enables the button.
        rule.onNodeWithContentDescription("Capture").performClick()
        rule.waitUntil(10_000) { rule.onNodeWithContentDescription("Capture").fetchSemanticsNode().config.contains(SemanticsProperties.Disabled).not() }
        assertEquals(ScreeningStep.PALM_CAPTURE, rule.viewModel.session.value.step)
    }

    @Test
    fun capturedPhotoIsCroppedToTheGuideForReviewAndPalmTurnsTorchOff() {
        toCapture()
        rule.capture(BodyPart.EYE, palePhoto())
        val eye = rule.viewModel.session.value.eyeCapture
        assertEquals(320 to 75, eye.croppedBitmap!!.width to eye.croppedBitmap!!.height)
        rule.onNodeWithText("Review & Crop Eye").assertExists()
        assert(rule.viewModel.session.value.isTorchOn)

        rule.viewModel.navigateTo(ScreeningStep.PALM_CAPTURE)
        rule.capture(BodyPart.PALM, palePhoto())
        assertFalse(rule.viewModel.session.value.isTorchOn)
    }

    @Test
    fun torchToggleFlipsTheTorchHidesWithoutFlashAndSurvivesReset() {
        toCapture()
        rule.onNodeWithContentDescription("Torch on").assertDoesNotExist()
        rule.viewModel.setHasTorch(true)
        rule.onNodeWithContentDescription("Torch on").performClick()
        assertFalse(rule.viewModel.session.value.isTorchOn)
        rule.onNodeWithContentDescription("Torch off").assertExists()

        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Reset").performClick()
        toCapture()
        rule.onNodeWithContentDescription("Torch on").assertExists()
    }

    @Test
    fun closeAsksBeforeResetting() {
        toCapture()
        rule.capture(BodyPart.EYE, palePhoto())
        rule.viewModel.acceptCapture(BodyPart.EYE)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Reset Screening?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(ScreeningStep.NAIL_CAPTURE, rule.viewModel.session.value.step)

        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Reset").performClick()
        val session = rule.viewModel.session.value
        assertEquals(ScreeningStep.SPLASH, session.step)
        assertNull(session.eyeCapture.croppedBitmap)
    }

    @Test
    fun finishEarlySavesAnInconclusiveRecord() {
        toCapture()
        rule.onNodeWithText("Finish early").performClick()
        rule.onNodeWithText("Screening inconclusive").assertExists()
        assertEquals(Tier.INCONCLUSIVE, ScreeningHistoryRepository(app).getHistory().single().tier)
    }

    @Test
    fun tissueRuleRejectsGreyAndBlueButNotSkin() {
        assertEquals(QualityState.NOT_BODY_PART, QualityAnalyzer.analyze(photo(128, 128, 128)))
        assertEquals(QualityState.NOT_BODY_PART, QualityAnalyzer.analyze(photo(40, 80, 200)))
        assertNotEquals(QualityState.NOT_BODY_PART, QualityAnalyzer.analyze(photo(200, 150, 120)))
    }

    @Test
    fun cropRejectedOnReviewGoesBackToThatCapture() {
        toCapture()
        rule.capture(BodyPart.EYE, photo(128, 128, 128))
        rule.onNodeWithText("✓ Crop Zone Selected").performClick()
        assertEquals(ScreeningStep.EYE_CAPTURE, rule.viewModel.session.value.step)
        rule.onNodeWithText(QualityState.NOT_BODY_PART.message).assertExists()
    }
}
