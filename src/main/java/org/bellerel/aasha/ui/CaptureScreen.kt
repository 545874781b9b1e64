/*
 * Live camera screen for one body part. A DisposableEffect binds a CameraX preview, a
 * still-capture use case and a frame analyser to the screen's lifecycle. Each analysed frame is
 * turned into a bitmap, cropped to the guide rectangle for the body part and scored by
 * QualityAnalyzer. The score goes out through onQualityState and comes back in as qualityState for
 * the on-screen message. Torch and capture act through the CameraControl and ImageCapture held in
 * remembered state, and the camera is unbound when the screen leaves or the body part changes.
 */
package org.bellerel.aasha.ui

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import org.bellerel.aasha.camera.CoordinateMapper
import org.bellerel.aasha.camera.GuideOverlay
import org.bellerel.aasha.camera.QualityAnalyzer
import org.bellerel.aasha.camera.QualityState
import org.bellerel.aasha.camera.getGuideRectNormalized
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ui.theme.overlayDark
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.textOnPrimary

/**
 * Camera screen for one body part: preview with its guide, the live quality message, torch,
 * capture, close and finish early. Each analysed frame is cropped to the guide and its
 * QualityState reported through onQualityState.
 */
@Composable
fun CaptureScreen(
    bodyPart: BodyPart,
    qualityState: QualityState,
    showTips: Boolean,
    torchOn: Boolean,
    hasTorch: Boolean,
    onToggleTorch: () -> Unit,
    onImageCaptured: (Bitmap) -> Unit,
    onQualityState: (QualityState) -> Unit,
    onDismiss: () -> Unit,
    onFinishEarly: () -> Unit,
    onDismissTips: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null until the camera binds. The torch effect, TorchOffDisposable and CaptureImageCallback
    // all read the control through this one holder.
    val cameraControl = remember { mutableStateOf<CameraControl?>(null) }
    // While true, the capture button is disabled. CaptureImageCallback receives the same holder.
    val isCapturingNow = remember { mutableStateOf(false) }
    // One ImageCapture for the whole life of the screen: the same instance is bound to the camera
    // and used by the capture button.
    val imageCapture = remember { ImageCapture.Builder().build() }
    // Remembered, so AndroidView shows the very view whose surface provider the preview use case
    // was given.
    val previewView = remember { PreviewView(context) }
    // The analyser lambda is created once per effect run, so it reads the callback through this
    // state and always calls the latest one.
    val currentOnQualityState by rememberUpdatedState(onQualityState)

    // Binds preview, still capture and frame analysis. Without a camera, CameraX throws here and
    // the screen stays up; a capture then ends in CaptureImageCallback.onError.
    DisposableEffect(lifecycleOwner, bodyPart) {
        // Frames are analysed one at a time on this single thread, off the main thread. The
        // executor is shut down when the effect is disposed.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        var provider: ProcessCameraProvider? = null
        try {
            // getInstance returns a future. Its listener runs on the main executor, so binding and
            // setting cameraControl both happen on the main thread.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    val cameraProvider = future.get()
                    provider = cameraProvider
                    val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                    // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed and
                    // keeps only the newest, so the quality message follows the current view.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analysisExecutor) { frame ->
                        val bitmap = CoordinateMapper.imageProxyToBitmap(frame)
                        // The frame is closed right after conversion, before cropping and scoring,
                        // so CameraX can deliver the next frame while this bitmap is still being
                        // analysed.
                        frame.close()
                        // When conversion returns null, roi is null and QualityAnalyzer.analyze
                        // receives null.
                        val roi = bitmap?.let { CoordinateMapper.cropGuideRegion(it, getGuideRectNormalized(bodyPart)) }
                        currentOnQualityState(QualityAnalyzer.analyze(roi))
                    }
                    // Unbinding first clears use cases left from an earlier run of this effect,
                    // for example after bodyPart changes.
                    cameraProvider.unbindAll()
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, analysis
                    )
                    // Setting this changes a key of the torch effect below, which then applies the
                    // current torchOn.
                    cameraControl.value = camera.cameraControl
                } catch (e: Exception) {
                    Log.e("CaptureScreen", "Camera unavailable", e)
                }
            }, ContextCompat.getMainExecutor(context))
        } catch (e: Exception) {
            Log.e("CaptureScreen", "Camera unavailable", e)
        }
        // Runs when the screen leaves composition or when lifecycleOwner or bodyPart changes.
        onDispose {
            provider?.unbindAll()
            analysisExecutor.shutdown()
        }
    }
    // Keyed on Unit, so it lasts as long as the screen. Its disposal work belongs to
    // TorchOffDisposable, which gets the same cameraControl holder.
    DisposableEffect(Unit) { TorchOffDisposable(cameraControl) }
    // Suppose torchOn is already true before binding. The first run finds no control and does
    // nothing, and the run after binding turns the torch on.
    LaunchedEffect(torchOn, cameraControl.value) { cameraControl.value?.enableTorch(torchOn) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory returns the remembered view, so the preview's surface provider stays
        // attached to the view that is shown.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // Drawn over the preview for the same body part whose guide rectangle the analyser crops
        // to.
        GuideOverlay(bodyPart)

        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                }
                Text(
                    text = "${bodyPart.displayName} Capture",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                if (hasTorch) {
                    IconButton(onClick = onToggleTorch) {
                        Icon(
                            if (torchOn) Icons.Filled.FlashOn else Icons.Filled.FlashOff,
                            contentDescription = if (torchOn) "Torch on" else "Torch off",
                            tint = Color.White
                        )
                    }
                }
            }
            Text(
                text = instructionFor(bodyPart),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            )
            // Pushes the quality message and the buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // Live quality HUD
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .background(overlayDark, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // This message comes back from the view model after onQualityState, not straight
                // from the analyser.
                Text(qualityState.message, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onFinishEarly) { Text("Finish early", color = Color.White) }
                // The flag is set before takePicture, so the next recomposition disables the
                // button before another capture can start.
                Button(
                    onClick = {
                        isCapturingNow.value = true
                        imageCapture.takePicture(
                            ContextCompat.getMainExecutor(context),
                            CaptureImageCallback(bodyPart, onImageCaptured, cameraControl, isCapturingNow)
                        )
                    },
                    enabled = !isCapturingNow.value,
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = textOnPrimary)
                ) {
                    Icon(Icons.Outlined.Camera, contentDescription = "Capture")
                }
                // An empty 96 dp spacer balances Finish early under SpaceBetween, so the round
                // capture button sits near the middle.
                Spacer(Modifier.size(96.dp, 1.dp))
            }
        }

        // The tips card is drawn last in the Box, so it covers the camera controls until
        // onDismissTips is handled.
        if (showTips) {
            Card(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("Tips for a good photo", color = primaryDark, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("• Use bright, even daylight\n• Wipe the camera lens\n• Hold the phone steady\n• Ask someone to help you", color = primaryDark)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onDismissTips) { Text("Got it") }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so a new BodyPart value will not compile until it gets an
 * instruction here.
 */
private fun instructionFor(bodyPart: BodyPart): String = when (bodyPart) {
    BodyPart.EYE -> "Gently pull down the lower eyelid and fit its inner side in the guide"
    BodyPart.NAIL -> "Place the index fingernail inside the guide"
    BodyPart.PALM -> "Hold the open palm flat inside the guide"
}
