/*
 * Turns one pointer gesture into crop edits. At the first touch it rebuilds where the bitmap is
 * drawn, fitted and centred in the canvas and then projected through the current pan and zoom, and
 * it hit-tests the crop rectangle's handles. If a handle or the body is hit, each later move of
 * that pointer shifts the matching edges in drawn-pixel space. The edges are then clamped and
 * reported as fractions through the callback until the pointer lifts.
 */
package org.bellerel.aasha.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.foundation.gestures.awaitFirstDown
import kotlin.math.min

/**
 * Handle crop handle dragging in the canvas.
 */
internal suspend fun AwaitPointerEventScope.cropDrag(
    bitmap: Bitmap,
    hitRadiusPx: Float,
    canvasSize: MutableState<Size>,
    currentCropX: State<Float>,
    currentCropY: State<Float>,
    currentCropW: State<Float>,
    currentCropH: State<Float>,
    panOffset: MutableState<Offset>,
    zoomScale: MutableState<Float>,
    currentOnCropChange: State<(Float, Float, Float, Float) -> Unit>
) {
    // Wait for the first pointer down in the initial event pass.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)

    // An unmeasured canvas would give a zero fit scale and divisions by zero below, so the gesture
    // is ignored.
    if (canvasSize.value.width <= 0f || canvasSize.value.height <= 0f) return

    // Fit-inside scale: a 1000x800 canvas with a 2000x1000 bitmap gives min(0.5, 0.8) = 0.5, so
    // drawW is 1000, drawH 500, offX 0 and offY 150.
    val scale = min(
        canvasSize.value.width / bitmap.width,
        canvasSize.value.height / bitmap.height
    )
    val drawW = bitmap.width * scale
    val drawH = bitmap.height * scale
    val offX = (canvasSize.value.width - drawW) / 2f
    val offY = (canvasSize.value.height - drawH) / 2f

    // Helper to transform image coordinates to screen with pan/zoom
    fun transformX(px: Float): Float = panOffset.value.x + canvasSize.value.width / 2f + (px - canvasSize.value.width / 2f) * zoomScale.value

    // Both transforms zoom about the canvas centre and then add the pan: with width 1000, zoom 2
    // and no pan, x 750 maps to 500 + 250 * 2 = 1000.
    fun transformY(py: Float): Float = panOffset.value.y + canvasSize.value.height / 2f + (py - canvasSize.value.height / 2f) * zoomScale.value

    // Current crop rect in screen space, with pan/zoom applied
    val unzoomedLeft = currentCropX.value * drawW + offX
    // Crop values are fractions of the drawn image, so they are scaled by drawW or drawH and
    // shifted by the letterbox offset.
    val unzoomedTop = currentCropY.value * drawH + offY
    val unzoomedRight = offX + (currentCropX.value + currentCropW.value) * drawW
    val unzoomedBottom = offY + (currentCropY.value + currentCropH.value) * drawH

    val cropRectTransformed = Rect(
        left = transformX(unzoomedLeft),
        top = transformY(unzoomedTop),
        right = transformX(unzoomedRight),
        bottom = transformY(unzoomedBottom)
    )

    // NONE leaves the down event unconsumed so other gesture handlers can still act on it.
    val activeHandle = hitHandle(down.position, cropRectTransformed, hitRadiusPx)
    if (activeHandle == DragHandle.NONE) return

    // A handle or the body is being dragged, so consume the down event
    down.consume()

    // Capture the crop rect in image-space pixels at the start of the drag
    var startL = currentCropX.value * drawW
    var startT = currentCropY.value * drawH
    var startR = (currentCropX.value + currentCropW.value) * drawW
    var startB = (currentCropY.value + currentCropH.value) * drawH
    // The minimum crop size is 8% of the drawn width and is applied on both axes, for example 80
    // px when drawW is 1000.
    val minPx = 0.08f * drawW

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the pointer that started the drag is followed, and the loop ends once it is missing
        // or lifted.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break

        val delta = change.positionChange()
        change.consume()

        // Scale the delta down by the zoom level
        val adjustedDeltaX = delta.x / zoomScale.value
        // Dividing by zoom turns screen movement into drawn-image movement, so 20 px at zoom 2
        // moves an edge by 10.
        val adjustedDeltaY = delta.y / zoomScale.value

        when (activeHandle) {
            DragHandle.TOP_LEFT -> {
                startL += adjustedDeltaX; startT += adjustedDeltaY
            }

            DragHandle.TOP_RIGHT -> {
                startR += adjustedDeltaX; startT += adjustedDeltaY
            }

            DragHandle.BOTTOM_LEFT -> {
                startL += adjustedDeltaX; startB += adjustedDeltaY
            }

            DragHandle.BOTTOM_RIGHT -> {
                startR += adjustedDeltaX; startB += adjustedDeltaY
            }

            DragHandle.LEFT -> {
                startL += adjustedDeltaX
            }

            DragHandle.RIGHT -> {
                startR += adjustedDeltaX
            }

            DragHandle.TOP -> {
                startT += adjustedDeltaY
            }

            DragHandle.BOTTOM -> {
                startB += adjustedDeltaY
            }

            // The body keeps its width and height, and its top-left is clamped so the whole
            // rectangle stays inside the drawn image.
            DragHandle.CENTER -> {
                val w = startR - startL
                val h = startB - startT
                startL += adjustedDeltaX; startT += adjustedDeltaY
                startL = startL.coerceIn(0f, drawW - w)
                startT = startT.coerceIn(0f, drawH - h)
                startR = startL + w; startB = startT + h
            }

            DragHandle.NONE -> {}
        }

        // Edges closer than minPx push the left or top edge back, and then all four edges are
        // clamped to the image with room left for minPx.
        if (startL > startR - minPx) startL = startR - minPx
        if (startT > startB - minPx) startT = startB - minPx
        startL = startL.coerceIn(0f, drawW - minPx)
        startT = startT.coerceIn(0f, drawH - minPx)
        startR = startR.coerceIn(minPx, drawW)
        startB = startB.coerceIn(minPx, drawH)

        // Values go out as fractions of the drawn size, so startL 250 of drawW 1000 becomes 0.25,
        // and the callback is read through State so the latest lambda runs.
        currentOnCropChange.value(
            startL / drawW,
            startT / drawH,
            (startR - startL) / drawW,
            (startB - startT) / drawH
        )
    }
}
