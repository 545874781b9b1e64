package org.bellerel.aasha.ui

import org.bellerel.aasha.history.ScreeningRecord

/**
 * Applies the content type function to the record at the given index.
 */
internal class ItemContentTypeLambda(
    private val contentType: (ScreeningRecord) -> Any?,
    private val items: List<ScreeningRecord>
) : (Int) -> Any? {
    /**
     * Looks up the record by index in the same list that the key lambda uses.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
