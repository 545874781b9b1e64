package org.bellerel.aasha.ui

import androidx.camera.core.CameraControl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * A cleanup handler that turns off the torch when the effect is disposed.
 */
internal class TorchOffDisposable(
    private val cameraControl: MutableState<CameraControl?>
) : DisposableEffectResult {
    /**
     * Does nothing if no camera control has been set yet.
     */
    override fun dispose() {
        cameraControl.value?.enableTorch(false)
    }
}
