package org.bellerel.aasha.ui

/**
 * Tracks which handle the user has grabbed for rectangle selection.
 */
internal enum class DragHandle {
    /**
     * NONE means no handle is grabbed, so a drag changes nothing.
     */
    NONE,
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,   // corner handles
    TOP, BOTTOM, LEFT, RIGHT,                          // edge handles
    CENTER                                             // drag entire rect
}
