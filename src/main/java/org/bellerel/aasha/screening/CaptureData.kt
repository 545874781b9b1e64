/*
 * Holds one body part's captured bitmaps, quality state and model result; the two flags are read
 * from these fields, and cleanup frees the bitmaps.
 */
package org.bellerel.aasha.screening

import android.graphics.Bitmap
import org.bellerel.aasha.camera.QualityState
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.ModelResult

/**
 * State for a single body part capture (eye/nail/palm).
 */
data class CaptureData(
    val bodyPart: BodyPart,
    val fullBitmap: Bitmap? = null,
    val croppedBitmap: Bitmap? = null,
    val qualityState: QualityState = QualityState.CAPTURED,
    val modelResult: ModelResult? = null,
) {
    val isCompleted: Boolean get() = croppedBitmap != null && modelResult != null

    /**
     * With the default state CAPTURED, a capture passes as soon as it has a cropped bitmap.
     */
    val isQualityPassed: Boolean
        get() = croppedBitmap != null && (qualityState == QualityState.CAPTURED || qualityState == QualityState.LOOKS_GOOD)

    /**
     * A recycled bitmap can no longer be drawn, so call this only after the images are no longer
     * needed.
     */
    fun cleanup() {
        fullBitmap?.recycle()
        croppedBitmap?.recycle()
    }
}
