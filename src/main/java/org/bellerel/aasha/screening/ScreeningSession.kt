/*
 * Keeps the whole screening flow as one immutable value: the current step, patient and date text,
 * one capture per body part, the results and the camera flags. Captures are read through
 * captureFor and replaced through withCapture, which return or copy the matching field.
 */
package org.bellerel.aasha.screening

import org.bellerel.aasha.history.ScreeningRecord
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.FusionResult

/**
 * Immutable screening session state.
 */
data class ScreeningSession(
    val step: ScreeningStep = ScreeningStep.SPLASH,
    val patientName: String = "",
    val patientAge: String = "",
    val screeningDay: String = "",
    val screeningMonth: String = "",
    val screeningYear: String = "",

    // Captures for each body part
    val eyeCapture: CaptureData = CaptureData(BodyPart.EYE),
    val nailCapture: CaptureData = CaptureData(BodyPart.NAIL),
    val palmCapture: CaptureData = CaptureData(BodyPart.PALM),

    // Results
    val fusionResult: FusionResult? = null,
    val savedRecord: ScreeningRecord? = null,

    // Camera state
    val isTorchOn: Boolean = false,
    val hasTorch: Boolean = false,
    val failedAttempts: Int = 0,
    val showTips: Boolean = false,

    // Processing
    val processingStage: String = "",
) {
    fun captureFor(bodyPart: BodyPart): CaptureData = when (bodyPart) {
        BodyPart.EYE -> eyeCapture
        BodyPart.NAIL -> nailCapture
        BodyPart.PALM -> palmCapture
    }

    /**
     * The when has no else branch, so any new BodyPart value needs its own branch here and in
     * captureFor.
     */
    fun withCapture(bodyPart: BodyPart, capture: CaptureData): ScreeningSession = when (bodyPart) {
        BodyPart.EYE -> copy(eyeCapture = capture)
        BodyPart.NAIL -> copy(nailCapture = capture)
        BodyPart.PALM -> copy(palmCapture = capture)
    }

    /**
     * A copy made by withCapture shares the captures it did not replace, so cleaning either
     * instance frees bitmaps the other still holds.
     */
    fun cleanup() {
        eyeCapture.cleanup()
        nailCapture.cleanup()
        palmCapture.cleanup()
    }
}
