package org.bellerel.aasha.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.bellerel.aasha.history.ScreeningRecord

/**
 * Item content for LazyColumn's items(), called from its lambda with the item scope: shows a
 * HistoryRecordCard for the record at the index.
 */
internal class HistoryItemContent(
    private val items: List<ScreeningRecord>,
    private val onDeleteRecord: (String) -> Unit,
    private val selectedRecord: MutableState<ScreeningRecord?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must be within items.
            val record = items[index]
            // Keyed on record, so the same lambda instance is reused across recompositions until
            // the record changes.
            val onSelect: () -> Unit = remember(record) { {
                selectedRecord.value = record
            } }
            // onDeleteRecord is also a key, so a new delete handler is picked up instead of the
            // stale one.
            val onDelete: () -> Unit = remember(onDeleteRecord, record) { {
                onDeleteRecord(record.id)
            } }
            HistoryRecordCard(
                record,
                onSelect,
                onDelete
            )
        }
    }
}
