package org.bellerel.aasha

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.bellerel.aasha.history.ScreeningHistoryRepository
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ml.BodyPartClassifier
import org.bellerel.aasha.ml.ModelMetadata
import org.bellerel.aasha.ml.Tier
import org.bellerel.aasha.screening.ScreeningStep
import org.bellerel.aasha.ui.DragHandle
import org.bellerel.aasha.ui.hitHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreeningTest {
    private val rules = appRule(grantCamera = true)
    @get:Rule val chain = rules.first
    private val rule = rules.second

    private fun screen(photo: () -> android.graphics.Bitmap) {
        rule.viewModel.setPatientName("Asha")
        rule.viewModel.setPatientAge("30")
        rule.viewModel.proceedToCapture()
        for (part in BodyPart.entries) {
            rule.waitForStep(ScreeningStep.valueOf("${part.name}_CAPTURE"))
            rule.capture(part, photo())
            rule.onNodeWithText("✓ Crop Zone Selected").performClick()
        }
        rule.waitForStep(ScreeningStep.RESULT)
        rule.waitForIdle()
    }

    @Test
    fun wholeScreeningRunsTheModelsAndSavesTheTier() {
        rule.passSplash()
        val stages = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch {
            rule.viewModel.session.map { it.processingStage }.distinctUntilChanged().collect { stages.add(it) }
        }
        screen(::palePhoto)
        assertEquals(listOf("", "Checking eye image…", "Checking nail image…", "Checking palm image…", "Combining screening signals…"), stages)
        assertEquals(3, rule.viewModel.session.value.fusionResult!!.positiveVotes)
        rule.onNodeWithText("High anaemia risk").assertExists()

        rule.onNodeWithText("New Screening").performClick()
        rule.passSplash()
        screen(::perfusedPhoto)
        rule.onNodeWithText("Low anaemia risk").assertExists()
        assertEquals(listOf(Tier.LOW, Tier.HIGH), ScreeningHistoryRepository(app).getHistory().map { it.tier })
    }

    @Test
    fun technicalDetailsShowVotesAndEachModel() {
        rule.passSplash()
        screen(::palePhoto)
        rule.onNodeWithText("Technical details").performClick()
        rule.onNodeWithText("Positive Votes: 3 / 3").assertExists()
        for (part in BodyPart.entries) rule.onNodeWithText("${part.displayName} model").assertExists()
        rule.onAllNodesWithText("Higher risk", substring = true).assertCountEquals(3)
    }

    @Test
    fun reviewRetakesOrAcceptsTheMovedCrop() {
        rule.passSplash()
        rule.viewModel.proceedToCapture()
        rule.capture(BodyPart.EYE, palePhoto())
        rule.onNodeWithText("🔄 Retake Photo").performClick()
        assertEquals(ScreeningStep.EYE_CAPTURE, rule.viewModel.session.value.step)

        rule.capture(BodyPart.EYE, palePhoto())
        // The crop canvas learns its size when drawn; Robolectric draws only when asked.
        val decor = rule.activity.window.decorView
        rule.runOnUiThread {
            decor.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        // Drag the crop box's right edge halfway to its left edge.
        val preview = rule.onNodeWithContentDescription("Photo Preview")
        val box = preview.getBoundsInRoot()
        val width = (box.right - box.left).value
        val height = (box.bottom - box.top).value
        val density = rule.activity.resources.displayMetrics.density
        val scale = minOf(width / 400f, height / 300f) * density
        val left = (width * density - 400 * scale) / 2 + 0.10f * 400 * scale
        val right = (width * density - 400 * scale) / 2 + 0.90f * 400 * scale
        val middle = (height * density - 300 * scale) / 2 + 0.425f * 300 * scale
        preview.performTouchInput {
            down(Offset(right, middle))
            moveTo(Offset(right - (right - left) / 4, middle))
            moveTo(Offset(right - (right - left) / 2, middle))
            up()
        }
        rule.onNodeWithText("✓ Crop Zone Selected").performClick()
        val crop = rule.viewModel.session.value.eyeCapture.croppedBitmap!!
        assertEquals(ScreeningStep.NAIL_CAPTURE, rule.viewModel.session.value.step)
        assertTrue("crop width ${crop.width}", crop.width in 100..300)
    }

    @Test
    fun hitHandleFindsCornersEdgesAndCentre() {
        val box = Rect(100f, 100f, 400f, 300f)
        assertEquals(DragHandle.TOP_LEFT, hitHandle(Offset(105f, 95f), box, 20f))
        assertEquals(DragHandle.BOTTOM_RIGHT, hitHandle(Offset(395f, 310f), box, 20f))
        assertEquals(DragHandle.RIGHT, hitHandle(Offset(410f, 200f), box, 20f))
        assertEquals(DragHandle.TOP, hitHandle(Offset(250f, 90f), box, 20f))
        assertEquals(DragHandle.CENTER, hitHandle(Offset(250f, 200f), box, 20f))
        assertEquals(DragHandle.NONE, hitHandle(Offset(600f, 200f), box, 20f))
    }

    @Test
    fun classifierReportsShapeMismatchAndMissingModel() {
        val config = ModelMetadata.loadFromAssets(app)!!.eye
        val classifier = BodyPartClassifier(app)
        assertEquals("EYE_INPUT_SHAPE_MISMATCH", classifier.classify(palePhoto(), config.copy(width = 128)).errorCode)
        assertEquals("EYE_MODEL_MISSING", classifier.classify(palePhoto(), config.copy(file = "missing.tflite")).errorCode)
    }
}
