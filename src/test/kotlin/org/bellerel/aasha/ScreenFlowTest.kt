package org.bellerel.aasha

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreenFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsSplashThenIntro() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Anaemia Screening Aid").assertExists()
        rule.mainClock.advanceTimeBy(3500)
        rule.onNodeWithText("Start Screening").assertExists()
    }
}
