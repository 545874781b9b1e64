/*
 * Lists the three body parts, each with a lowercase key and a display label.
 */
package org.bellerel.aasha.ml

enum class BodyPart(val key: String, val displayName: String) {
    EYE("eye", "Eye"),
    NAIL("nail", "Nail"),
    PALM("palm", "Palm")
}
