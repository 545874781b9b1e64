package org.bellerel.aasha

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.bellerel.aasha.screening.ScreeningStep
import org.bellerel.aasha.ui.DateMaskVisualTransformation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenFlowTest {
    private val rules = appRule()
    @get:Rule val chain = rules.first
    private val rule = rules.second

    @Test
    fun launchShowsSplashThenIntro() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Anaemia Screening Aid").assertExists()
        rule.onNodeWithText("Start Screening").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(3500)
        rule.onNodeWithText("Start Screening").assertExists()
    }

    @Test
    fun startScreeningAsksForCameraAndOpensPatientDetails() {
        rule.passSplash()
        rule.onNodeWithText("Start Screening").performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        rule.onNodeWithText("Patient Details").assertExists()
    }

    @Test
    fun viewHistoryOpensHistory() {
        rule.passSplash()
        rule.onNodeWithText("View History").performClick()
        rule.onNodeWithText("Screening History").assertExists()
    }

    @Test
    fun patientDetailsValidateAndMaskTheDate() {
        rule.passSplash()
        rule.onNodeWithText("Start Screening").performClick()
        val button = rule.onNodeWithText("Capture Eye Image")
        button.assertIsNotEnabled()
        rule.onNodeWithText("Enter Age").performTextInput("35")
        button.assertIsNotEnabled() // blank name
        rule.onNodeWithText("Enter Full Name").performTextInput("Asha Devi")
        button.assertIsEnabled()
        rule.onNodeWithText("Enter Age").performTextReplacement("0")
        button.assertIsNotEnabled()
        rule.onNodeWithText("Enter Age").performTextReplacement("121")
        button.assertIsNotEnabled()
        rule.onNodeWithText("Enter Age").performTextReplacement("12a")
        assertEquals("121", rule.viewModel.session.value.patientAge)

        rule.onNodeWithText("DD/MM/YYYY").performTextReplacement("05032024")
        rule.onNodeWithText("05 / 03 / 2024").assertExists()
        val session = rule.viewModel.session.value
        assertEquals(listOf("05", "03", "2024"), listOf(session.screeningDay, session.screeningMonth, session.screeningYear))
        // Typing into the emptied field keeps just the digits typed.
        rule.onNodeWithText("DD/MM/YYYY").performTextClearance()
        rule.onNodeWithText("DD/MM/YYYY").performTextInput("1")
        rule.onNodeWithText("DD/MM/YYYY").performTextInput("2")
        val typed = rule.viewModel.session.value
        assertEquals(listOf("12", "", ""), listOf(typed.screeningDay, typed.screeningMonth, typed.screeningYear))
        // A position in the mask maps back to the digit before it: inside a separator, or in the month.
        val mapping = DateMaskVisualTransformation().filter(AnnotatedString("05032024")).offsetMapping
        assertEquals(listOf(2, 2, 3, 4, 4, 5), listOf(3, 5, 6, 7, 9, 11).map(mapping::transformedToOriginal))

        rule.onNodeWithText("Enter Age").performTextReplacement("35")
        button.performClick()
        assertEquals(ScreeningStep.EYE_CAPTURE, rule.viewModel.session.value.step)
    }

    @Test
    fun patientDetailsBackReturnsToIntro() {
        rule.passSplash()
        rule.onNodeWithText("Start Screening").performClick()
        rule.onNodeWithContentDescription("Go back").performClick()
        rule.onNodeWithText("Start Screening").assertExists()
    }

    @Test
    fun captureWithoutCameraPermissionShowsTheIntro() {
        rule.passSplash()
        rule.viewModel.proceedToCapture()
        rule.waitForIdle()
        rule.onNodeWithText("Eye Capture").assertDoesNotExist()
        rule.onNodeWithText("Start Screening").assertExists()
    }
}
