/*
 * Drives the screening flow end to end under Robolectric, through both the ScreeningViewModel and
 * the Compose UI. The screen helper enters a patient, pushes one solid-colour photo per body part
 * through the capture callback and accepts each crop until the result step. The tests then check
 * the processing stages, the fusion votes, the tier text and the saved history, the technical
 * details panel, and how the crop editor handles drags, pinches and a lingering second finger,
 * judged by the size of the final crop. Two further tests call hitHandle and BodyPartClassifier
 * directly. Every UI test calls passSplash before it touches the screen.
 */
package org.bellerel.aasha

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.abs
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
    /**
     * The first rule of the pair is registered as the test rule, so the factory reset and camera
     * grant run before the activity starts. The second rule, the compose rule inside that chain,
     * is what the tests call.
     */
    private val rules = appRule(grantCamera = true)
    @get:Rule val chain = rules.first
    private val rule = rules.second

    /**
     * Photos arrive through a lambda so that each body part gets a fresh bitmap. The parts are
     * handled in BodyPart.entries order, and each one must reach its capture step before its photo
     * is delivered.
     */
    private fun screen(photo: () -> android.graphics.Bitmap) {
        rule.viewModel.setPatientName("Asha")
        rule.viewModel.setPatientAge("30")
        rule.viewModel.proceedToCapture()
        for (part in BodyPart.entries) {
            // The step is looked up by name, so a BodyPart without a matching NAME_CAPTURE step
            // makes valueOf throw IllegalArgumentException.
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
        // Collection starts before the first screening, so the initial empty stage is recorded
        // first, and distinctUntilChanged keeps each stage once until it changes.
        CoroutineScope(Dispatchers.Unconfined).launch {
            rule.viewModel.session.map { it.processingStage }.distinctUntilChanged().collect { stages.add(it) }
        }
        screen(::palePhoto)
        // The middle entries follow BodyPart order, so this list holds only while the entries are
        // declared as eye, nail, palm.
        assertEquals(listOf("", "Checking eye image…", "Checking nail image…", "Checking palm image…", "Combining screening signals…"), stages)
        // The pale photo is expected to make all three models vote positive, and three votes are
        // shown as high risk.
        assertEquals(3, rule.viewModel.session.value.fusionResult!!.positiveVotes)
        rule.onNodeWithText("High anaemia risk").assertExists()

        rule.onNodeWithText("New Screening").performClick()
        rule.passSplash()
        screen(::perfusedPhoto)
        rule.onNodeWithText("Low anaemia risk").assertExists()
        // The later, perfused screening comes first here, so the history is expected newest first.
        assertEquals(listOf(Tier.LOW, Tier.HIGH), ScreeningHistoryRepository(app).getHistory().map { it.tier })
    }

    @Test
    fun technicalDetailsShowVotesAndEachModel() {
        rule.passSplash()
        screen(::palePhoto)
        rule.onNodeWithText("Technical details").performClick()
        rule.onNodeWithText("Positive Votes: 3 / 3").assertExists()
        for (part in BodyPart.entries) rule.onNodeWithText("${part.displayName} model").assertExists()
        // One "Higher risk" line appears per model, so all three models are expected to flag the
        // pale photo.
        rule.onAllNodesWithText("Higher risk", substring = true).assertCountEquals(3)
    }

    @Test
    fun reviewRetakesOrAcceptsTheMovedCrop() {
        rule.passSplash()
        rule.viewModel.proceedToCapture()
        rule.capture(BodyPart.EYE, palePhoto())
        rule.onNodeWithText("🔄 Retake Photo").performClick()
        // Retake must send the flow back to the eye capture step, not forward to review or the
        // next part.
        assertEquals(ScreeningStep.EYE_CAPTURE, rule.viewModel.session.value.step)

        rule.capture(BodyPart.EYE, palePhoto())
        // The crop canvas learns its size when drawn; Robolectric draws only when asked.
        val decor = rule.activity.window.decorView
        // Drawing must run on the UI thread; the bitmap only serves as a target for the draw.
        rule.runOnUiThread {
            decor.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height, android.graphics.Bitmap.Config.ARGB_8888)))
        }
        // The node's bounds come in dp, so the next lines multiply them by density to get the
        // pixel coordinates that touch input uses.
        val box = rule.onNodeWithContentDescription("Photo Preview").getBoundsInRoot()
        val density = rule.activity.resources.displayMetrics.density
        val width = (box.right - box.left).value * density
        val height = (box.bottom - box.top).value * density
        // Scale fits the 400x300 photo inside the preview while keeping its aspect. For a 1000x900
        // px preview, min(2.5, 3.0) gives 2.5.
        val scale = minOf(width / 400f, height / 300f)
        // The photo is centred in the preview, so the at helper below maps a photo fraction to
        // screen pixels. For example, at(0.5, 0.5) is the centre, and with scale 2, at(0.9, 0.5)
        // is 0.4*400*2 = 320 px to the right of it.
        val centre = Offset(box.left.value * density + width / 2, box.top.value * density + height / 2)
        // A point given as fractions of the photo, on screen at 1x zoom.
        fun at(x: Float, y: Float) = centre + Offset((x - 0.5f) * 400 * scale, (y - 0.5f) * 300 * scale)
        val root = rule.onRoot()
        // The bottom-right corner follows the finger on both axes: the box becomes x 0.1-0.5, y 0.3-0.8.
        root.performTouchInput { down(at(0.9f, 0.55f)); moveTo(at(0.5f, 0.8f)); up() }
        // Pinched to 4x below the photo, the right edge sits under the centre; 100 px on screen is 25 on the photo.
        root.performTouchInput {
            // Finger 0 moves from +20 to +180 px and finger 1 from −20 to −180 px, so their spread
            // grows from 40 to 360 px, a ninefold change. The label checked next still reads 4.0x.
            pinch(centre + Offset(20f, 250f), centre + Offset(180f, 250f), centre + Offset(-20f, 250f), centre + Offset(-180f, 250f))
        }
        rule.onNodeWithText("4.0x Zoom").assertExists()
        // At 4x zoom, a 100 px drag moves the photo by 100 / (4 * scale) photo pixels.
        root.performTouchInput { down(centre); moveBy(Offset(100f, 0f)); up() }
        // A second finger that stays after the first lifts moves nothing.
        root.performTouchInput { down(0, centre + Offset(100f, 0f)); down(1, centre + Offset(0f, 150f)); up(0); moveBy(1, Offset(40f, 0f)); up(1) }

        rule.onNodeWithText("✓ Crop Zone Selected").performClick()
        val crop = rule.viewModel.session.value.eyeCapture.croppedBitmap!!
        assertEquals(ScreeningStep.NAIL_CAPTURE, rule.viewModel.session.value.step)
        // Width is the 0.1 to 0.5 box widened by the zoomed drag. With scale 2 this gives (0.4 +
        // 100/3200) * 400 = 172.5 px. Height stays at 0.5 * 300 = 150 px because neither later
        // gesture moves it.
        val expectedWidth = (0.4f + 100 / (4 * 400 * scale)) * 400
        // The 2 px tolerance absorbs rounding when fractions become whole pixels.
        assertTrue("crop ${crop.width}x${crop.height}", abs(crop.width - expectedWidth) <= 2 && abs(crop.height - 150) <= 2)
    }

    @Test
    fun hitHandleFindsCornersEdgesAndCentre() {
        // With a reach of 20, (105, 95) is near the top-left corner and (410, 200) is near the
        // middle of the right edge. (250, 200) is inside but far from every edge, and (600, 200)
        // is 200 px outside the box.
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
        // The !! fails the test at once if the metadata asset cannot be loaded.
        val config = ModelMetadata.loadFromAssets(app)!!.eye
        val classifier = BodyPartClassifier(app)
        // Both failures are reported through the result's errorCode, not thrown. A width of 128
        // disagrees with the model's input tensor, and an unknown file name has no model to load.
        assertEquals("EYE_INPUT_SHAPE_MISMATCH", classifier.classify(palePhoto(), config.copy(width = 128)).errorCode)
        assertEquals("EYE_MODEL_MISSING", classifier.classify(palePhoto(), config.copy(file = "missing.tflite")).errorCode)
    }
}
