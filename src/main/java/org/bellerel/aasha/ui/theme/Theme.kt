package org.bellerel.aasha.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.bellerel.aasha.ml.Tier

// App palette, after R.color's names and the splash screen's colours.
val primary = Color(0xFF0F766E)
val primaryDark = Color(0xFF0A3026)
val background = Color(0xFFF8FAFC)
val surface = Color(0xFFFFFFFF)
val border = Color(0xFFD5DFDD)
val textMuted = Color(0xFF5A6E6B)
val textOnPrimary = Color(0xFFFFFFFF)
val guideBorder = Color(0xFF5EEAD4)
val overlayDark = Color(0x99000000)

/** One colour per screening tier (R.color's low, moderate, high and inconclusive). */
fun tierColor(tier: Tier): Color = when (tier) {
    Tier.LOW -> Color(0xFF2E7D32)
    Tier.MODERATE -> Color(0xFFB45309)
    Tier.HIGH -> Color(0xFFC62828)
    Tier.INCONCLUSIVE -> Color(0xFF546E7A)
}

@Composable
fun AashaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary,
            onPrimary = textOnPrimary,
            background = background,
            onBackground = primaryDark,
            surface = surface,
            onSurface = primaryDark,
            outline = border,
        ),
        content = content
    )
}
