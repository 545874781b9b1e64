/*
 * Root composable of the app. It collects the screening session, the history list and the
 * reset-dialog flag from ScreeningViewModel, then picks one screen from session.step. Screens only
 * report user actions back through view model calls; those calls change the session, and so the
 * screen shown, and no screen holds flow state of its own. An update check runs once on entry and,
 * when it returns an UpdateInfo, shows a dialog that can start the download. The camera permission
 * state is held here and passed down, and CaptureStepHost draws the capture steps, falling back to
 * the intro screen while the permission is missing.
 */
package org.bellerel.aasha

import android.Manifest
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

import org.bellerel.aasha.screening.ScreeningViewModel
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.screening.ScreeningStep
import org.bellerel.aasha.ui.AnimatedSplashScreen
import org.bellerel.aasha.ui.CaptureScreen
import org.bellerel.aasha.ui.HistoryScreen
import org.bellerel.aasha.ui.IntroScreen
import org.bellerel.aasha.ui.PatientInfoScreen
import org.bellerel.aasha.ui.ProcessingScreen
import org.bellerel.aasha.ui.ResultsScreen
import org.bellerel.aasha.ui.ReviewScreen
import org.bellerel.aasha.ui.theme.AashaTheme
import org.bellerel.aasha.updater.AppUpdater
import org.bellerel.aasha.updater.UpdateInfo

/**
 * Main application composable for Aasha.
 * Coordinates camera permissions, ViewModel state, and different screen flows
 * (Intro, Capture, Results, History).
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun AashaApp(viewModel: ScreeningViewModel = viewModel()) {
    // Captured here because LocalContext cannot be read inside LaunchedEffect or click lambdas.
    val context = LocalContext.current

    // --- Observe State from ViewModel ---
    val session by viewModel.session.collectAsState()
    // Feeds HistoryScreen, but it is collected on every step, not only while history is shown.
    val historyRecords by viewModel.historyRecords.collectAsState()
    // True while the reset confirmation should show. The capture screen's close button sets it,
    // and both dialog buttons clear it.
    val showCancelDialog by viewModel.showCancelDialog.collectAsState()

    // --- Permission State ---
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)

    // Update State
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }

    // Check for app updates on startup
    LaunchedEffect(Unit) {
        // This runs once when AashaApp enters composition. A null result leaves updateInfo
        // untouched, so no dialog appears.
        val updater = AppUpdater(context)
        // The installed build's version code is passed in, and any non-null result is treated as
        // an offered update.
        val update = updater.checkForUpdates(BuildConfig.VERSION_CODE)
        if (update != null) {
            updateInfo = update
        }
    }

    // Theme, surface and scaffold wrap every step, so the dialogs below use the same Material
    // colours as the screens.
    AashaTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {

            Scaffold { innerPadding ->

                // --- App Update Dialog ---
                val currentUpdate = updateInfo
                // Copying the delegated state into a local val lets Kotlin smart-cast it to
                // non-null. It cannot do that for a property delegated with by.
                if (currentUpdate != null) {
                    // Tapping outside the dialog, Later and Update Now all clear updateInfo.
                    // Because the check is not repeated while AashaApp stays in composition, the
                    // dialog does not come back once closed.
                    AlertDialog(
                        onDismissRequest = { updateInfo = null },
                        title = { Text("Update Available") },
                        text = { Text("A new version (${currentUpdate.latestVersionName}) is available. Would you like to update now?") },
                        confirmButton = {
                            TextButton(onClick = {
                                val url = updateInfo?.apkUrl
                                updateInfo = null
                                if (!url.isNullOrEmpty()) {
                                    // The URL is read before updateInfo is cleared, because
                                    // clearing it first would lose the link. A null or empty URL
                                    // still closes the dialog but starts no download.
                                    AppUpdater(context).downloadAndInstallApk(url)
                                }
                            }) {
                                Text("Update Now")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { updateInfo = null }) {
                                Text("Later")
                            }
                        }
                    )
                }

                // --- Screen Flow Logic ---
                // One step at a time. History may open from the results screen without clearing
                // the result, and hideHistory returns there.
                when (val step = session.step) {
                    // The splash moves on to INTRO only through its finish callback.
                    ScreeningStep.SPLASH -> AnimatedSplashScreen(
                        onSplashFinished = { viewModel.navigateTo(ScreeningStep.INTRO) }
                    )

                    // The first positional argument is the permission request callback. Granting
                    // the camera permission is the intro screen's entry action.
                    ScreeningStep.INTRO -> IntroScreen(
                        { cameraPermissionState.launchPermissionRequest(); viewModel.startScreening() },
                        onViewHistory = { viewModel.showHistory() }
                    )

                    // Every field shows the session value and sends each edit to a view model
                    // setter, so what the field displays is whatever that setter stored in the
                    // session.
                    ScreeningStep.PATIENT_INFO -> PatientInfoScreen(
                        patientName = session.patientName,
                        patientAge = session.patientAge,
                        screeningDay = session.screeningDay,
                        screeningMonth = session.screeningMonth,
                        screeningYear = session.screeningYear,
                        onNameChange = viewModel::setPatientName,
                        onAgeChange = viewModel::setPatientAge,
                        onDayChange = viewModel::setScreeningDay,
                        onMonthChange = viewModel::setScreeningMonth,
                        onYearChange = viewModel::setScreeningYear,
                        onProceedToCapture = { viewModel.proceedToCapture() },
                        onBack = { viewModel.navigateTo(ScreeningStep.INTRO) }
                    )

                    // The three capture steps share one host. bodyPartOf picks the part, so
                    // NAIL_CAPTURE gives NAIL. The permission status is read on every
                    // recomposition, so a grant shows the camera without any step change.
                    ScreeningStep.EYE_CAPTURE, ScreeningStep.NAIL_CAPTURE, ScreeningStep.PALM_CAPTURE -> CaptureStepHost(
                        bodyPart = bodyPartOf(step),
                        viewModel = viewModel,
                        permissionGranted = cameraPermissionState.status.isGranted,
                        onRequestPermission = { cameraPermissionState.launchPermissionRequest() }
                    )

                    ScreeningStep.EYE_REVIEW, ScreeningStep.NAIL_REVIEW, ScreeningStep.PALM_REVIEW -> {
                        val bodyPart = bodyPartOf(step)
                        // captureFor returns this part's stored capture. Its full and cropped
                        // bitmaps go to the review screen, and accepting hands back whichever
                        // bitmap that screen passes to onAccept.
                        val capture = session.captureFor(bodyPart)
                        ReviewScreen(
                            bodyPart = bodyPart,
                            fullBitmap = capture.fullBitmap,
                            croppedBitmap = capture.croppedBitmap,
                            onRetake = { viewModel.retakeCapture(bodyPart) },
                            onAccept = { bitmap -> viewModel.acceptCapture(bodyPart, bitmap) }
                        )
                    }

                    // Shows only the current stage value; moving on to RESULT is left to the view
                    // model.
                    ScreeningStep.PROCESSING -> ProcessingScreen(session.processingStage)

                    // Only the results and history screens get the Scaffold's inner padding; the
                    // other steps draw without it.
                    ScreeningStep.RESULT -> {
                        // RESULT is reached only through saveAndFinish, which sets fusionResult.
                        ResultsScreen(
                            modifier = Modifier.padding(innerPadding),
                            result = session.fusionResult!!,
                            record = session.savedRecord,
                            eyeBitmap = session.eyeCapture.croppedBitmap,
                            nailBitmap = session.nailCapture.croppedBitmap,
                            palmBitmap = session.palmCapture.croppedBitmap,
                            onRestart = { viewModel.resetScreening() },
                            onViewHistory = { viewModel.showHistory() }
                        )
                    }

                    // Records are deleted by id, the String the history screen passes. hideHistory
                    // decides which step follows.
                    ScreeningStep.HISTORY -> HistoryScreen(
                        onBack = { viewModel.hideHistory() },
                        historyRecords = historyRecords,
                        onDeleteRecord = viewModel::deleteHistoryRecord,
                        onClearAll = { viewModel.clearAllHistory() },
                        modifier = Modifier.padding(innerPadding)
                    )
                }

                // --- Dialogs & Overlays ---

                // Reset Screening Confirmation Dialog
                if (showCancelDialog) {
                    // This is declared after the screen flow so it draws over whichever screen is
                    // active. Confirming hides the dialog before the reset runs.
                    AlertDialog(
                        onDismissRequest = { viewModel.showCancelConfirmation(false) },
                        title = { Text("Reset Screening?") },
                        text = { Text("Are you sure you want to reset the current screening data and return to the start?") },
                        confirmButton = { TextButton(onClick = { viewModel.showCancelConfirmation(false); viewModel.resetScreening() }) { Text("Reset") } },
                        dismissButton = { TextButton(onClick = { viewModel.showCancelConfirmation(false) }) { Text("Cancel") } }
                    )
                }
            }
        }
    }
}

/** The body part that a capture or review step is for. */
private fun bodyPartOf(step: ScreeningStep): BodyPart = when (step) {
    // The capture and review steps of the same part map to the same value, so EYE_REVIEW gives
    // EYE.
    ScreeningStep.EYE_CAPTURE, ScreeningStep.EYE_REVIEW -> BodyPart.EYE
    // Every step not matched above becomes PALM, so this must only be called with capture or
    // review steps, as both call sites do.
    ScreeningStep.NAIL_CAPTURE, ScreeningStep.NAIL_REVIEW -> BodyPart.NAIL
    else -> BodyPart.PALM
}

// Helper Composable to render Capture UI
@Composable
private fun CaptureStepHost(
    bodyPart: BodyPart,
    viewModel: ScreeningViewModel,
    permissionGranted: Boolean,
    onRequestPermission: () -> Unit
) {
    // The session is collected here again so that capture quality, tips and torch state come
    // straight from the view model's current state.
    val session by viewModel.session.collectAsState()
    // Picks this part's capture record. Its qualityState feeds the camera screen's live message.
    val captureData = session.captureFor(bodyPart)

    when {
        // Without camera permission, the intro screen is shown in place of the camera so the user
        // can request it again.
        permissionGranted -> {
            // Each callback carries bodyPart, so captured bitmaps and quality reports are filed
            // under the part this host was built for.
            CaptureScreen(
                bodyPart = bodyPart,
                qualityState = captureData.qualityState,
                showTips = session.showTips,
                torchOn = session.isTorchOn,
                hasTorch = session.hasTorch,
                onToggleTorch = { viewModel.toggleTorch() },
                onImageCaptured = { bitmap -> viewModel.onImageCaptured(bitmap, bodyPart) },
                onQualityState = { state -> viewModel.updateQualityState(bodyPart, state) },
                onDismiss = { viewModel.showCancelConfirmation(true) },
                onFinishEarly = { viewModel.endScreeningEarly() },
                onDismissTips = { viewModel.dismissTips() }
            )
        }
        else -> {
            // Here the start button only asks for the permission again. It does not call
            // startScreening, because the screening step is already under way.
            IntroScreen(
                onRequestPermission,
                onViewHistory = { viewModel.showHistory() }
            )
        }
    }
}
