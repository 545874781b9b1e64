/*
 * Names each screen of the screening flow, with a capture and a review step for each body part.
 */
package org.bellerel.aasha.screening

enum class ScreeningStep {
    SPLASH,
    INTRO,
    PATIENT_INFO,
    EYE_CAPTURE, EYE_REVIEW,
    NAIL_CAPTURE, NAIL_REVIEW,
    PALM_CAPTURE, PALM_REVIEW,
    PROCESSING,
    RESULT,
    HISTORY,
}
