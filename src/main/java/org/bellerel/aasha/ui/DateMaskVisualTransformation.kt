/*
 * Displays up to eight typed digits as a date-style mask, inserting " / " after the second and
 * fourth digit, and maps cursor positions between the raw and masked text.
 */
package org.bellerel.aasha.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class DateMaskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Non-digits are dropped and extra digits are cut, so "1234567890" shows as "12 / 34 /
        // 5678".
        val trimmed = text.text.filter { it.isDigit() }.take(8)
        var out = ""
        for (i in trimmed.indices) {
            out += trimmed[i]
            if (i == 1 || i == 3) out += " / "
        }

        val offsetMapping = object : OffsetMapping {
            // Each separator adds three characters, so offset 2 maps to 5 and offset 4 maps to 10.
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 1) return offset
                if (offset <= 3) return offset + 3
                if (offset <= 8) return offset + 6
                // Offsets past eight digits clamp to the end of the masked text.
                return out.length
            }

            // Undoes the shifts above, e.g. 5 → 2 and 10 → 4. A position inside a separator maps to
            // the digit before it, e.g. 3 → 2 and 8 → 4.
            override fun transformedToOriginal(offset: Int): Int {
                if (offset <= 2) return offset
                if (offset <= 7) return (offset - 3).coerceAtLeast(2)
                if (offset <= 14) return (offset - 6).coerceAtLeast(4)
                return trimmed.length
            }
        }

        return TransformedText(AnnotatedString(out), offsetMapping)
    }
}
