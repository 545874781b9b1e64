/*
 * Drives one screening from patient details through eye, nail and palm captures, each with a
 * review step, then runs classification and saves a history record. Every change to the session
 * goes through MutableStateFlow.update on a copied ScreeningSession, so observers always see a
 * whole snapshot. onImageCaptured crops and grades a frame and moves to review. acceptCapture
 * either sends the user back to capture or advances, and after the palm it starts runInference.
 * runInference classifies each part with the metadata and classifier loaded at start-up, fuses the
 * results, and saveAndFinish stores a record and moves to RESULT.
 */
package org.bellerel.aasha.screening

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.bellerel.aasha.camera.CoordinateMapper
import org.bellerel.aasha.camera.QualityAnalyzer
import org.bellerel.aasha.camera.QualityState
import org.bellerel.aasha.camera.getGuideRectNormalized
import org.bellerel.aasha.history.ScreeningHistoryRepository
import org.bellerel.aasha.history.ScreeningRecord
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.BodyPartClassifier
import org.bellerel.aasha.ml.FusionEngine
import org.bellerel.aasha.ml.FusionResult
import org.bellerel.aasha.ml.ModelMetadata
import org.bellerel.aasha.ml.ModelResult
import org.bellerel.aasha.ml.Tier

/**
 * Screening ViewModel.
 *
 * All state mutations go through [ScreeningSession] data class updates.
 *
 * Flow:
 *   PatientInfo -> EyeCapture -> EyeReview -> NailCapture -> NailReview
 *   -> PalmCapture -> PalmReview -> Processing -> Result
 */
class ScreeningViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ScreeningHistoryRepository(application)

    /**
     * The single mutable session; the UI only sees the read-only session flow below.
     */
    private val _session = MutableStateFlow(ScreeningSession())
    val session: StateFlow<ScreeningSession> = _session.asStateFlow()

    private val _historyRecords = MutableStateFlow<List<ScreeningRecord>>(emptyList())
    val historyRecords: StateFlow<List<ScreeningRecord>> = _historyRecords.asStateFlow()

    private val _showCancelDialog = MutableStateFlow(false)
    val showCancelDialog: StateFlow<Boolean> = _showCancelDialog.asStateFlow()

    /** Model metadata and classifier are loaded in the background at start-up. */
    private var modelMetadata: ModelMetadata? = null
    /**
     * Both stay null until the init coroutine assigns them; runInference checks both before using
     * either.
     */
    private var classifier: BodyPartClassifier? = null
    private val maxFailedAttempts = 3

    /**
     * Prefills the screening date with today's date, each part as a string. Day and month are
     * zero-padded, so day 5 becomes "05".
     */
    init {
        val cal = Calendar.getInstance()
        val d = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))
        // Calendar.MONTH is zero-based, so a month index of 2 becomes "03".
        val m = String.format("%02d", cal.get(Calendar.MONTH) + 1)
        val y = cal.get(Calendar.YEAR).toString()
        
        _session.update { it.copy(
            screeningDay = d,
            screeningMonth = m,
            screeningYear = y
        ) }

        // Model loading and the first history read run off the main thread. A screening finished
        // before this completes takes the fallback path in runInference.
        viewModelScope.launch(Dispatchers.IO) {
            modelMetadata = ModelMetadata.loadFromAssets(getApplication())
            classifier = BodyPartClassifier(getApplication())
            loadHistory()
        }
    }

    private fun loadHistory() {
        // Replaces the whole list with the repository contents. Every save and delete below calls
        // this afterwards so the flow matches storage.
        _historyRecords.value = repository.getHistory()
    }

    // -- User / session state --

    fun setPatientName(name: String) = _session.update { it.copy(patientName = name) }
    fun setPatientAge(age: String)   = _session.update { it.copy(patientAge = age) }
    fun setScreeningDay(day: String) = _session.update { it.copy(screeningDay = day) }
    fun setScreeningMonth(month: String) = _session.update { it.copy(screeningMonth = month) }
    fun setScreeningYear(year: String) = _session.update { it.copy(screeningYear = year) }
    /**
     * Any jump clears the failed-attempt counter and hides tips, whatever step it comes from.
     */
    fun navigateTo(step: ScreeningStep) = _session.update { it.copy(step = step, failedAttempts = 0, showTips = false) }

    // -- Flow control --

    fun startScreening() {
        _session.update { it.copy(step = ScreeningStep.PATIENT_INFO) }
    }

    /**
     * The torch is turned on for the eye capture and left on through the nail capture. Only the
     * palm steps turn it off.
     */
    fun proceedToCapture() {
        _session.update {
            it.copy(
                step = ScreeningStep.EYE_CAPTURE,
                isTorchOn = true
            )
        }
    }

    fun showHistory() {
        loadHistory()
        _session.update { it.copy(step = ScreeningStep.HISTORY) }
    }

    /** History may open from the result without clearing it, so Back returns there when one is held. */
    fun hideHistory() {
        _session.update { it.copy(step = if (it.fusionResult != null) ScreeningStep.RESULT else ScreeningStep.INTRO) }
    }

    // -- Capture handling --

    fun onImageCaptured(bitmap: Bitmap, bodyPart: BodyPart) {
        viewModelScope.launch(Dispatchers.Default) {
            // The frame is cropped to the on-screen guide area for this part. If cropping yields
            // null, the full frame is used as the crop.
            val cropFraction = getGuideRectNormalized(bodyPart)
            val croppedBitmap = CoordinateMapper.cropGuideRegion(bitmap, cropFraction)
                ?: bitmap

            val quality = QualityAnalyzer.analyze(croppedBitmap)
            // An analyzer ERROR is treated as CAPTURED, so a grading failure still lets the user
            // review the shot. All other states pass through unchanged.
            val validatedQuality = if (quality == QualityState.ERROR) QualityState.CAPTURED else quality

            // The current capture is read inside the update lambda, which may run again under
            // contention, so fields set elsewhere in the meantime are kept.
            _session.update { session ->
                val existing = session.captureFor(bodyPart)
                val updated = existing.copy(
                    fullBitmap = bitmap,
                    croppedBitmap = croppedBitmap,
                    qualityState = validatedQuality
                )
                val newStep = when (bodyPart) {
                    BodyPart.EYE  -> ScreeningStep.EYE_REVIEW
                    BodyPart.NAIL -> ScreeningStep.NAIL_REVIEW
                    BodyPart.PALM -> ScreeningStep.PALM_REVIEW
                }
                // Turn off flash after the palm capture
                session.withCapture(bodyPart, updated).copy(
                    step = newStep,
                    isTorchOn = if (bodyPart == BodyPart.PALM) false else session.isTorchOn,
                    failedAttempts = 0
                )
            }
        }
    }

    /**
     * Grades again on the caller's thread, using the edited crop if one is passed, else the stored
     * crop. Only NOT_BODY_PART rejects the shot. Any other result is stored as CAPTURED and the
     * flow advances.
     */
    fun acceptCapture(bodyPart: BodyPart, finalCroppedBitmap: Bitmap? = null) {
        val target = finalCroppedBitmap ?: _session.value.captureFor(bodyPart).croppedBitmap
        val quality = QualityAnalyzer.analyze(target)

        // A rejection clears the crop, marks the capture NOT_BODY_PART and returns to the capture
        // step for the same part. The full frame is kept.
        if (quality == QualityState.NOT_BODY_PART) {
            val retakeStep = when (bodyPart) {
                BodyPart.EYE  -> ScreeningStep.EYE_CAPTURE
                BodyPart.NAIL -> ScreeningStep.NAIL_CAPTURE
                BodyPart.PALM -> ScreeningStep.PALM_CAPTURE
            }
            _session.update { session ->
                session.withCapture(
                    bodyPart,
                    session.captureFor(bodyPart).copy(
                        croppedBitmap = null,
                        qualityState = QualityState.NOT_BODY_PART
                    )
                ).copy(step = retakeStep)
            }
            return
        }

        val nextStep = when (bodyPart) {
            BodyPart.EYE  -> ScreeningStep.NAIL_CAPTURE
            BodyPart.NAIL -> ScreeningStep.PALM_CAPTURE
            BodyPart.PALM -> ScreeningStep.PROCESSING
        }

        _session.update { session ->
            session.withCapture(
                bodyPart,
                session.captureFor(bodyPart).copy(croppedBitmap = target, qualityState = QualityState.CAPTURED)
            ).copy(
                step = nextStep,
                isTorchOn = if (nextStep == ScreeningStep.PROCESSING) false else session.isTorchOn
            )
        }

        // Inference starts only after the update above, so runModelForPart already reads the
        // accepted palm crop.
        if (nextStep == ScreeningStep.PROCESSING) {
            runInference()
        }
    }



    /**
     * The capture is replaced with a fresh CaptureData, dropping its bitmaps, quality state and
     * any model result.
     */
    fun retakeCapture(bodyPart: BodyPart) {
        _session.update { session ->
            val clearedCapture = CaptureData(bodyPart = bodyPart)
            val newStep = when (bodyPart) {
                BodyPart.EYE  -> ScreeningStep.EYE_CAPTURE
                BodyPart.NAIL -> ScreeningStep.NAIL_CAPTURE
                BodyPart.PALM -> ScreeningStep.PALM_CAPTURE
            }
            session.withCapture(bodyPart, clearedCapture).copy(
                step = newStep,
                failedAttempts = 0 // Reset attempt counter on retake
            )
        }
    }

    /**
     * Parts are classified one after another, and processingStage is updated before each one. The
     * delays add 3 × 300 + 200 = 1100 ms so each stage message stays on screen.
     */
    private fun runInference() {
        viewModelScope.launch(Dispatchers.IO) {
            val metadata = modelMetadata
            val cls = classifier
            // If start-up loading has not finished, all three inputs are fused as null and the
            // outcome is still saved and shown.
            if (metadata == null || cls == null) {
                val fusionResult = FusionEngine.fuse(null, null, null)
                saveAndFinish(fusionResult, null, null, null)
                return@launch
            }

            _session.update { it.copy(processingStage = "Checking eye image…") }
            val eyeResult = runModelForPart(BodyPart.EYE, metadata, cls)
            delay(300)

            _session.update { it.copy(processingStage = "Checking nail image…") }
            val nailResult = runModelForPart(BodyPart.NAIL, metadata, cls)
            delay(300)

            _session.update { it.copy(processingStage = "Checking palm image…") }
            val palmResult = runModelForPart(BodyPart.PALM, metadata, cls)
            delay(300)

            _session.update { it.copy(processingStage = "Combining screening signals…") }
            delay(200)

            val fusionResult = FusionEngine.fuse(eyeResult, nailResult, palmResult)
            saveAndFinish(fusionResult, eyeResult, nailResult, palmResult)
        }
    }

    /**
     * Runs on whatever thread calls it: the IO coroutine from runInference, or the caller of
     * endScreeningEarly.
     */
    private fun saveAndFinish(
        fusionResult: FusionResult?,
        eye: ModelResult?,
        nail: ModelResult?,
        palm: ModelResult?
    ) {
        val s = _session.value
        // A blank or non-numeric age is saved as 0.
        val ageInt = s.patientAge.toIntOrNull() ?: 0
        // The date is joined as day/month/year only when all three fields are non-blank; otherwise
        // null is passed to the repository.
        val screeningDateStr = if (s.screeningDay.isNotBlank() && s.screeningMonth.isNotBlank() && s.screeningYear.isNotBlank()) {
            "${s.screeningDay}/${s.screeningMonth}/${s.screeningYear}"
        } else null
        
        // Save to history
        val savedRecord = repository.saveRecord(
            patientName = s.patientName,
            patientAge = ageInt,
            tier = fusionResult?.finalTier ?: Tier.INCONCLUSIVE,
            positiveVotes = fusionResult?.positiveVotes,
            customDateStr = screeningDateStr
        )
        loadHistory()

        // Each part's model result is attached to its capture, and the fusion and saved record are
        // kept for the result screen and for hideHistory.
        _session.update {
            it.copy(
                step = ScreeningStep.RESULT,
                eyeCapture  = it.eyeCapture.copy(modelResult = eye),
                nailCapture = it.nailCapture.copy(modelResult = nail),
                palmCapture = it.palmCapture.copy(modelResult = palm),
                fusionResult = fusionResult,
                savedRecord = savedRecord
            )
        }
    }

    /**
     * Returns an inconclusive result without classifying when the crop is missing or the quality
     * check failed. The reason is the part key in upper case plus _IMAGE_MISSING or
     * _QUALITY_FAILED. Otherwise the part's config from the metadata is used.
     */
    private fun runModelForPart(
        bodyPart: BodyPart,
        metadata: ModelMetadata,
        classifier: BodyPartClassifier
    ): ModelResult {
        val capture = _session.value.captureFor(bodyPart)
        val bitmap = capture.croppedBitmap
            ?: return ModelResult.inconclusive(bodyPart, "${bodyPart.key.uppercase()}_IMAGE_MISSING")
        if (!capture.isQualityPassed)
            return ModelResult.inconclusive(bodyPart, "${bodyPart.key.uppercase()}_QUALITY_FAILED")
        val part = metadata.configFor(bodyPart)
        return classifier.classify(bitmap, part)
    }

    fun updateQualityState(bodyPart: BodyPart, state: QualityState) {
        _session.update { s ->
            s.withCapture(
                bodyPart,
                s.captureFor(bodyPart).copy(qualityState = state)
            )
        }
    }

    fun toggleTorch() {
        _session.update { it.copy(isTorchOn = !it.isTorchOn) }
    }

    fun setHasTorch(hasTorch: Boolean) {
        _session.update { it.copy(hasTorch = hasTorch) }
    }

    /**
     * Kept in its own flow, outside the session, so showing the dialog does not touch session
     * state.
     */
    fun showCancelConfirmation(show: Boolean) {
        _showCancelDialog.value = show
    }

    /**
     * Finishes with all three results null, and still writes a history record and moves to RESULT.
     */
    fun endScreeningEarly() {
        val fusionResult = FusionEngine.fuse(null, null, null)
        saveAndFinish(fusionResult, null, null, null)
    }

    /**
     * The old session's cleanup runs before it is replaced. Only hasTorch carries over. Unlike
     * init, this does not refill the date fields with today's date.
     */
    fun resetScreening() {
        _session.value.cleanup()
        _session.value = ScreeningSession(hasTorch = _session.value.hasTorch)
        _showCancelDialog.value = false
    }

    /**
     * The delete and the reload run together on IO, so the list is read again only after the
     * delete returns.
     */
    fun deleteHistoryRecord(recordId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteRecord(recordId)
            loadHistory()
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.clearAllHistory()
            loadHistory()
        }
    }

    fun dismissTips() {
        _session.update { it.copy(failedAttempts = 0, showTips = false) }
    }

    /**
     * Runs the session's cleanup when the ViewModel is destroyed, as resetScreening does.
     */
    override fun onCleared() {
        super.onCleared()
        _session.value.cleanup()
    }
}
