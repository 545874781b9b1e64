package org.bellerel.aasha

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.bellerel.aasha.history.ScreeningHistoryRepository
import org.bellerel.aasha.ml.Tier
import org.bellerel.aasha.screening.ScreeningStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    private val rules = appRule()
    @get:Rule val chain = rules.first
    private val rule = rules.second

    private val repository get() = ScreeningHistoryRepository(app)
    private val file get() = File(app.filesDir, "screening_history.json")

    private fun openHistoryWithTwo() {
        repository.saveRecord("Ravi Kumar", 45, Tier.LOW, 0, "01/02/2025")
        Thread.sleep(5) // ids come from the clock
        repository.saveRecord("Asha Devi", 30, Tier.HIGH, 2, "03/04/2025")
        rule.passSplash()
        rule.onNodeWithText("View History").performClick()
    }

    @Test
    fun savedScreeningsAreListedNewestFirst() {
        openHistoryWithTwo()
        val asha = rule.onNodeWithText("Asha Devi").fetchSemanticsNode().boundsInRoot.top
        val ravi = rule.onNodeWithText("Ravi Kumar").fetchSemanticsNode().boundsInRoot.top
        assertTrue(asha < ravi)
        rule.onNodeWithText("Age 30 · 03/04/2025", substring = true).assertExists()
        rule.onNodeWithText("HIGH", substring = true).assertExists()
        rule.onNodeWithText("LOW", substring = true).assertExists()
    }

    @Test
    fun deleteAndClearAllEmptyTheListAndTheFile() {
        openHistoryWithTwo()
        rule.onAllNodesWithContentDescription("Delete record")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Asha Devi").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Ravi Kumar").assertExists()
        assertFalse(file.readText().contains("Asha Devi"))

        rule.onNodeWithText("Clear all").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No screenings yet").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(file.exists())
    }

    @Test
    fun recordDetailsAndBack() {
        openHistoryWithTwo()
        rule.onNodeWithText("Asha Devi").performClick()
        rule.onNodeWithText("Positive votes: 2 / 3").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Go back").performClick()
        rule.onNodeWithText("Start Screening").assertExists()
    }

    @Test
    fun backReturnsToTheResultWhenOpenedFromIt() {
        rule.passSplash()
        rule.viewModel.endScreeningEarly()
        rule.onNodeWithText("View History").performClick()
        rule.onNodeWithContentDescription("Go back").performClick()
        assertEquals(ScreeningStep.RESULT, rule.viewModel.session.value.step)
        rule.onNodeWithText("Screening inconclusive").assertExists()
    }

    @Test
    fun repositoryStoresDatesNamesAndSurvivesACorruptFileOrEntry() {
        val record = repository.saveRecord("  ", 20, Tier.MODERATE, 1, "05/06/2025")
        assertEquals("Anonymous", record.patientName)
        assertTrue(record.formattedDate, record.formattedDate.matches(Regex("05/06/2025, \\d\\d:\\d\\d .+")))
        file.writeText("{ not json")
        assertEquals(emptyList<Any>(), repository.getHistory())
        // An unreadable entry is skipped: the others still load and outlast the next save.
        file.writeText("""[{"id": "SCR_1", "patientName": "Ravi", "patientAge": 45, "timestamp": 1, "formattedDate": "01/02/2025", "tier": "LOW"}, {"id": "SCR_2", "tier": "SEVERE"}]""")
        assertEquals(listOf("Ravi"), repository.getHistory().map { it.patientName })
        repository.saveRecord("Asha", 30, Tier.HIGH, 2)
        assertEquals(listOf("Asha", "Ravi"), repository.getHistory().map { it.patientName })
    }
}
