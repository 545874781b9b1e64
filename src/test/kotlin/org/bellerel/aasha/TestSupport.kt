/*
 * Holds the helpers that every UI test builds on. appRule wraps MainActivity's compose rule in
 * freshApp, so the factory reset and camera grant happen before launch. Extensions on the rule
 * reach the activity's ScreeningViewModel, skip the splash, wait for a screening step and deliver
 * solid-colour photos through the real capture callback. The typical order is passSplash, then
 * capture and waitForStep for each part.
 */
package org.bellerel.aasha

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.screening.ScreeningStep
import org.bellerel.aasha.screening.ScreeningViewModel
import org.bellerel.aasha.ui.CaptureImageCallback
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Runs before the activity starts: Robolectric makes a new Application for each test, but
 * AndroidViewModelFactory keeps the first one statically, so it is cleared; grants the camera.
 */
fun freshApp(grantCamera: Boolean = false) = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            // The private static field is reached by reflection and set to null. If the field is
            // renamed, getDeclaredField throws NoSuchFieldException and every test using the rule
            // fails.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            base.evaluate()
        }
    }
}

/** MainActivity's compose rule behind [freshApp]. */
fun appRule(grantCamera: Boolean = false): Pair<RuleChain, AppRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    // outerRule makes freshApp's statement wrap the compose rule's, so it runs first. The compose
    // rule is also returned alone so that tests can call it.
    return RuleChain.outerRule(freshApp(grantCamera)).around(compose) to compose
}

val AppRule.viewModel: ScreeningViewModel
    get() = ViewModelProvider(activity as ComponentActivity)[ScreeningViewModel::class.java]

fun AppRule.passSplash() {
    mainClock.advanceTimeBy(3500)
    waitForIdle()
}

/**
 * waitUntil throws once 20 seconds pass without the session reaching the step.
 */
fun AppRule.waitForStep(step: ScreeningStep) = waitUntil(20_000) { viewModel.session.value.step == step }

/** A photo of one colour, as the camera would deliver it. */
fun photo(r: Int, g: Int, b: Int, width: Int = 400, height: Int = 300): Bitmap =
    Bitmap.createBitmap(IntArray(width * height) { Color.rgb(r, g, b) }, width, height, Bitmap.Config.ARGB_8888)
        .copy(Bitmap.Config.ARGB_8888, true)

/**
 * Red barely exceeds green and blue here, while perfusedPhoto's red is more than twice its green
 * and blue. The tests expect high and low risk for the two.
 */
fun palePhoto() = photo(225, 200, 190)
fun perfusedPhoto() = photo(200, 90, 90)

/** Delivers a photo through CaptureImageCallback as the capture button's takePicture would, then waits for the review. */
fun AppRule.capture(part: BodyPart, bitmap: Bitmap) {
    val vm = viewModel
    runOnUiThread {
        // This runs on the UI thread, and the callback hands the bitmap to the view model's
        // onImageCaptured for this part.
        CaptureImageCallback(part, { vm.onImageCaptured(it, part) }, mutableStateOf(null), mutableStateOf(true))
            .onCaptureSuccess(PictureImageProxy(bitmap))
    }
    // Like the capture step, the review step is looked up by the part's name plus "_REVIEW".
    waitForStep(ScreeningStep.valueOf("${part.name}_REVIEW"))
    waitForIdle()
}
