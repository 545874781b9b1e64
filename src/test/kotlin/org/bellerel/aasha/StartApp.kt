/*
 * Produces a PNG of the screen the app shows once its splash has passed. The native graphics mode
 * is what lets the decor view's draw write real pixels into the bitmap.
 */
package org.bellerel.aasha

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as Android would: launches MainActivity, lets the
 * splash finish and writes the screen it shows to target/aasha-screen.png. Not part of the test
 * suite; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // SPLASH_MS matches the 3500 ms that passSplash in the test helpers advances by.
        rule.mainClock.advanceTimeBy(SPLASH_MS)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The relative path resolves against the working directory the run starts in.
        val file = File("target/aasha-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }

    private companion object {
        const val SPLASH_MS = 3500L
    }
}
