/*
 * Lists each outcome shown on the camera HUD with its user-facing message; QualityAnalyzer.analyze
 * can return all of them except CAPTURED.
 */
package org.bellerel.aasha.camera

/**
 * Validation states for the Aasha camera HUD.
 */
enum class QualityState(val message: String) {
    POSITIONING("Position the area inside the guide"),
    NOT_BODY_PART("No eye, nail, or palm detected — align real subject"),
    TOO_DARK("Too dark — move to better light"),
    TOO_BRIGHT("Too bright — reduce direct light"),
    TOO_BLURRY("Too blurry — hold steady"),
    LOOKS_GOOD("Looks good — ready to capture"),
    CAPTURED("Captured"),
    ERROR("Camera check failed — try again")
}
