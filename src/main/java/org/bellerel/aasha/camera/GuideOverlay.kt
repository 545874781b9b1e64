/*
 * Draws the camera framing guide for a body part and gives its position as fractions of the frame.
 * GuideOverlay takes the fixed per-part fractions from getGuideRectNormalized and scales them to
 * the canvas size. It then darkens everything outside a rounded rectangle of that area, strokes
 * the rectangle's border and adds white corner marks. getGuideRectNormalized is public, so other
 * code can reuse the same fractions.
 */
package org.bellerel.aasha.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ui.theme.guideBorder
import org.bellerel.aasha.ui.theme.overlayDark

/**
 * Draws a dark overlay with a transparent rounded cutout showing the guide region.
 */
@Composable
fun GuideOverlay(
    bodyPart: BodyPart,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Scales the fractions to canvas pixels; e.g. EYE on a 1000×2000 canvas gives left 100,
        // top 600, right 900, bottom 1100.
        val guideRect = getGuideRect(bodyPart, size)
        val cornerRadius = getCornerRadius(bodyPart)

        // Rounded path of the guide region
        val overlayPath = Path().apply {
            // The path is used only as a clip shape, not drawn.
            addRoundRect(
                RoundRect(
                    rect = guideRect,
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
            )
        }

        // Clip out the guide region and fill the rest with dark overlay
        clipPath(overlayPath, clipOp = ClipOp.Difference) {
            // With ClipOp.Difference this fill covers the whole canvas except the rounded guide,
            // so the view underneath shows through the guide.
            drawRect(color = overlayDark)
        }

        // Draw guide border
        drawRoundRect(
            color = guideBorder,
            topLeft = Offset(guideRect.left, guideRect.top),
            size = Size(guideRect.width, guideRect.height),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(width = 3f)
        )

        // Draw corner brackets
        drawCornerBrackets(guideRect, cornerRadius)
    }
}

/**
 * Returns the normalized guide rectangle for a given body part.
 * These values represent where the guide is positioned in the camera frame.
 */
fun getGuideRectNormalized(bodyPart: BodyPart): NormalizedGuideRect {
    // This when is an expression with no else, so a new BodyPart value without a case here will
    // not compile. For all three parts left+width and top+height are at most 1, so the guide stays
    // inside the frame.
    return when (bodyPart) {
        BodyPart.EYE -> NormalizedGuideRect(
            left = 0.10f,
            top = 0.30f,
            width = 0.80f,
            height = 0.25f
        )
        BodyPart.NAIL -> NormalizedGuideRect(
            left = 0.25f,
            top = 0.20f,
            width = 0.50f,
            height = 0.45f
        )
        BodyPart.PALM -> NormalizedGuideRect(
            left = 0.10f,
            top = 0.15f,
            width = 0.80f,
            height = 0.60f
        )
    }
}

private fun getGuideRect(bodyPart: BodyPart, canvasSize: Size): Rect {
    val normalized = getGuideRectNormalized(bodyPart)
    // Horizontal fractions scale by canvas width and vertical ones by canvas height, so the
    // guide's on-screen shape follows the canvas aspect.
    return Rect(
        left = normalized.left * canvasSize.width,
        top = normalized.top * canvasSize.height,
        right = (normalized.left + normalized.width) * canvasSize.width,
        bottom = (normalized.top + normalized.height) * canvasSize.height
    )
}

/**
 * Radii are fixed pixel values that do not scale with the canvas. The same radius rounds the
 * outline and offsets the corner brackets.
 */
private fun getCornerRadius(bodyPart: BodyPart): Float {
    return when (bodyPart) {
        BodyPart.EYE -> 40f
        BodyPart.NAIL -> 24f
        BodyPart.PALM -> 16f
    }
}

/**
 * Each corner gets two 30 px lines. They start where the rounded arc meets the straight edge and
 * run away from the corner; e.g. EYE top-left runs from (left, top+40) to (left, top+70).
 */
private fun DrawScope.drawCornerBrackets(rect: Rect, radius: Float) {
    val bracketLength = 30f
    val strokeWidth = 4f
    val color = Color.White

    // Top-left bracket
    drawLine(color, Offset(rect.left, rect.top + radius), Offset(rect.left, rect.top + radius + bracketLength), strokeWidth = strokeWidth)
    drawLine(color, Offset(rect.left + radius, rect.top), Offset(rect.left + radius + bracketLength, rect.top), strokeWidth = strokeWidth)

    // Top-right bracket
    drawLine(color, Offset(rect.right, rect.top + radius), Offset(rect.right, rect.top + radius + bracketLength), strokeWidth = strokeWidth)
    // On the right and bottom edges, radius and length are subtracted so these lines also run
    // inward, away from their corner.
    drawLine(color, Offset(rect.right - radius, rect.top), Offset(rect.right - radius - bracketLength, rect.top), strokeWidth = strokeWidth)

    // Bottom-left bracket
    drawLine(color, Offset(rect.left, rect.bottom - radius), Offset(rect.left, rect.bottom - radius - bracketLength), strokeWidth = strokeWidth)
    drawLine(color, Offset(rect.left + radius, rect.bottom), Offset(rect.left + radius + bracketLength, rect.bottom), strokeWidth = strokeWidth)

    // Bottom-right bracket
    drawLine(color, Offset(rect.right, rect.bottom - radius), Offset(rect.right, rect.bottom - radius - bracketLength), strokeWidth = strokeWidth)
    drawLine(color, Offset(rect.right - radius, rect.bottom), Offset(rect.right - radius - bracketLength, rect.bottom), strokeWidth = strokeWidth)
}
