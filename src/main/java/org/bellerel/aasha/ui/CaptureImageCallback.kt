/*
 * Receives a CameraX in-memory capture result and hands it to the caller as a Bitmap, clearing the
 * shared isCapturingNow flag on both success and error.
 */
package org.bellerel.aasha.ui

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import org.bellerel.aasha.camera.CoordinateMapper
import org.bellerel.aasha.ml.BodyPart

internal class CaptureImageCallback(
    private val bodyPart: BodyPart,
    private val onImageCaptured: (Bitmap) -> Unit,
    private val cameraControl: MutableState<CameraControl?>,
    private val isCapturingNow: MutableState<Boolean>
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // Turn off torch immediately after capture for palm
        if (bodyPart == BodyPart.PALM) {
            cameraControl.value?.enableTorch(false)
        }

        // Convert ImageProxy to Bitmap
        val bitmap = CoordinateMapper.imageProxyToBitmap(image)
        // The ImageProxy is closed only after conversion, because the bitmap is read from it
        // first.
        image.close()
        isCapturingNow.value = false
        // A null bitmap from the mapper is dropped silently; the flag is already cleared by then.
        bitmap?.let { onImageCaptured(it) }
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e("CaptureScreen", "Capture failed", exception)
        isCapturingNow.value = false
    }
}
