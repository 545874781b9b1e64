package org.bellerel.aasha.ui

/**
 * Concrete (non-lambda) implementation of (Any?) -> Any? for contentType.
 * Always returns null content type.
 */
internal class NullContentType : (Any?) -> Any? {
    /**
     * Every item reports the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
