/*
 * Shows saved screening records in the order the caller gives them, or a placeholder when the list
 * is empty. Tapping a card stores its record in selectedRecord, which opens a details dialog drawn
 * after the list. The delete icon and Clear all only report upward, so rows disappear once the
 * caller passes a new list. Each row's content comes from HistoryItemContent, built from the same
 * list, delete callback and selection holder.
 */
package org.bellerel.aasha.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.history.ScreeningRecord
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.surface
import org.bellerel.aasha.ui.theme.textMuted
import org.bellerel.aasha.ui.theme.tierColor

/**
 * Saved screenings, newest first, with delete, clear all and a details dialog per record.
 */
@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    historyRecords: List<ScreeningRecord>,
    onDeleteRecord: (String) -> Unit,
    onClearAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null means no dialog is open; closing or dismissing the dialog sets it back to null.
    val selectedRecord = remember { mutableStateOf<ScreeningRecord?>(null) }
    // Rebuilt on every recomposition from the current list, so row content indexes the same list
    // as count and key below.
    val itemContent = HistoryItemContent(historyRecords, onDeleteRecord, selectedRecord)

    Column(modifier = modifier.fillMaxSize().background(background).padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Go back", tint = primaryDark)
            }
            Text(
                "Screening History",
                color = primaryDark,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // Clear all is offered only when there is something to clear.
            if (historyRecords.isNotEmpty()) {
                TextButton(onClick = onClearAll) { Text("Clear all", color = primary) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // With no records, the placeholder fills the rest of the column and no LazyColumn is
        // composed.
        if (historyRecords.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No screenings yet", color = textMuted)
            }
        } else {
            LazyColumn {
                // Keys are record ids, so a row keeps its identity when others are deleted. Ids
                // must be unique, because LazyColumn rejects duplicate keys.
                items(
                    count = historyRecords.size,
                    key = ItemKeyLambda({ it.id }, historyRecords),
                    contentType = ItemContentTypeLambda(NullContentType(), historyRecords)
                ) { index -> itemContent.invoke(this, index) }
            }
        }
    }

    // The dialog shows the stored record itself, not a list entry, so it keeps showing that record
    // even if the list changes.
    selectedRecord.value?.let { record ->
        AlertDialog(
            onDismissRequest = { selectedRecord.value = null },
            title = { Text(record.patientName) },
            text = {
                Column {
                    Text("Age: ${record.patientAge}")
                    Text("Date: ${record.formattedDate}")
                    Text("Result: ${record.tier.name}", color = tierColor(record.tier))
                    // A null vote count shows a dash; a count of 2 shows as 2 / 3.
                    Text("Positive votes: ${record.positiveVotes?.let { "$it / 3" } ?: "—"}")
                    Text("Record: ${record.id}", color = textMuted)
                }
            },
            confirmButton = { TextButton(onClick = { selectedRecord.value = null }) { Text("Close") } }
        )
    }
}

/**
 * One history row. Tapping the card anywhere outside the delete icon selects the record; the icon
 * reports a delete instead.
 */
@Composable
internal fun HistoryRecordCard(record: ScreeningRecord, onSelect: () -> Unit, onDelete: () -> Unit) {
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(record.patientName, color = primaryDark, fontWeight = FontWeight.Bold)
                Text("Age ${record.patientAge} · ${record.formattedDate}", color = textMuted, style = MaterialTheme.typography.bodySmall)
                // Same tier colour as the dialog, but the votes are shown without the / 3 total.
                Text(
                    "${record.tier.name}  ·  votes ${record.positiveVotes ?: "—"}",
                    color = tierColor(record.tier),
                    fontWeight = FontWeight.SemiBold
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, contentDescription = "Delete record", tint = textMuted)
            }
        }
    }
}
