package org.bellerel.aasha.ui

import org.bellerel.aasha.history.ScreeningRecord

/**
 * Concrete (non-lambda) implementation of (Int) -> Any for LazyListScope.items key.
 * Applies the key function to the record at the given index.
 */
internal class ItemKeyLambda(
    private val key: (ScreeningRecord) -> Any,
    private val items: List<ScreeningRecord>
) : (Int) -> Any {
    /**
     * Lazy lists require unique keys, so key must map each record to a distinct value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
