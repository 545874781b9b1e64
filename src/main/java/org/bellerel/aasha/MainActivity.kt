/*
 * Starts the app screen: it turns on edge-to-edge drawing, passes whether the device reports a
 * camera flash to the view model, then shows AashaApp with that same view model.
 */
package org.bellerel.aasha

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import org.bellerel.aasha.screening.ScreeningViewModel

class MainActivity : ComponentActivity() {

    /**
     * Created lazily by viewModels() and scoped to this activity, so it outlives configuration
     * changes.
     */
    private val viewModel: ScreeningViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Check for torch/flash availability
        val hasFlash = packageManager.hasSystemFeature(
            android.content.pm.PackageManager.FEATURE_CAMERA_FLASH
        )
        viewModel.setHasTorch(hasFlash)

        setContent {
            AashaApp(viewModel)
        }
    }
}
