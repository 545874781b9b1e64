/*
 * Shows a captured photo with a crop rectangle the user can adjust, then crops the photo to that
 * rectangle on accept. The rectangle is four fractions of the displayed image (x, y, width,
 * height), seeded from getGuideRectNormalized for the body part. ReviewScreen holds those
 * fractions as state, and GraphicalCropCanvas reads them and sends edits back through
 * onCropChange. GraphicalCropCanvas fits the bitmap into the box, applies its own zoom and pan,
 * draws the rectangle in that same zoomed space, and turns drags on handles into new fractions.
 * The canvas draw block records canvasSize, which the gesture code reads, so hit-testing depends
 * on at least one draw having run.
 */
package org.bellerel.aasha.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.bellerel.aasha.camera.CoordinateMapper
import org.bellerel.aasha.camera.getGuideRectNormalized
import org.bellerel.aasha.ml.BodyPart
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.surface
import org.bellerel.aasha.ui.theme.textMuted
import org.bellerel.aasha.ui.theme.textOnPrimary
import kotlin.math.abs
import kotlin.math.min

// ── 🛠️ CROP & REVIEW SCREEN ──────────────────────────────────────────────────

@Composable
fun ReviewScreen(
    bodyPart: BodyPart,
    fullBitmap: Bitmap?,
    croppedBitmap: Bitmap?,
    onRetake: () -> Unit,
    onAccept: (Bitmap?) -> Unit
) {
    // Keyed by bodyPart, so switching body part recomputes the guide and resets all four crop
    // fractions, while ordinary recompositions keep the user's edits.
    val defaultGuide = remember(bodyPart) { getGuideRectNormalized(bodyPart) }
    var cropX by remember(bodyPart) { mutableStateOf(defaultGuide.left) }
    var cropY by remember(bodyPart) { mutableStateOf(defaultGuide.top) }
    var cropW by remember(bodyPart) { mutableStateOf(defaultGuide.width) }
    var cropH by remember(bodyPart) { mutableStateOf(defaultGuide.height) }

    // Prefers the full photo; when only the cropped bitmap exists, the fractions are applied to
    // that already-cropped image instead.
    val srcBitmap = fullBitmap ?: croppedBitmap

    Column(
        modifier = Modifier.fillMaxSize().background(background).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Review & Crop ${bodyPart.displayName}",
                    color = primaryDark,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = "Pinch to zoom. Drag corners to fit ${bodyPart.displayName.lowercase()}.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Restores only the crop fractions to the guide; zoom and pan live inside the canvas
            // and are left as they are.
            OutlinedButton(
                onClick = {
                    cropX = defaultGuide.left
                    cropY = defaultGuide.top
                    cropW = defaultGuide.width
                    cropH = defaultGuide.height
                },
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Reset", style = MaterialTheme.typography.labelSmall)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // ── Cropping Preview ──
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Without any bitmap there is nothing to map fractions onto, so a message replaces
                // the editor.
                if (srcBitmap != null) {
                    GraphicalCropCanvas(
                        bitmap = srcBitmap,
                        cropX = cropX,
                        cropY = cropY,
                        cropW = cropW,
                        cropH = cropH,
                        onCropChange = { x, y, w, h ->
                            cropX = x; cropY = y; cropW = w; cropH = h
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text("Image preview unavailable", color = textMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // ── Buttons ──
        Button(
            onClick = {
                val finalCropped = if (srcBitmap != null) {
                    // Passes the current fractions with the source bitmap; whatever
                    // cropCustomRegion returns is handed to onAccept.
                    CoordinateMapper.cropCustomRegion(srcBitmap, cropX, cropY, cropW, cropH)
                } else {
                    // Reached only when srcBitmap is null, which means fullBitmap and
                    // croppedBitmap are both null, so onAccept receives null here.
                    croppedBitmap
                }
                onAccept(finalCropped)
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primary,
                contentColor = textOnPrimary
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp)
        ) {
            Text("✓ Crop Zone Selected", fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(
            onClick = onRetake,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("🔄 Retake Photo", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Graphical high-fidelity editable cropping canvas with smooth pinch-zoom, panning gestures,
 * and handle points for the cropping box.
 */
@Composable
private fun GraphicalCropCanvas(
    bitmap: Bitmap,
    cropX: Float,
    cropY: Float,
    cropW: Float,
    cropH: Float,
    onCropChange: (Float, Float, Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The touch radius (50dp) is about twice the drawn bracket length (26dp), so handles can be
    // grabbed a little outside their visible marks; both are recomputed only when density changes.
    val hitRadiusPx = remember(density) { with(density) { 50.dp.toPx() } }
    val visualLenPx = remember(density) { with(density) { 26.dp.toPx() } }

    // Snapshot of the canvas layout dimensions
    var canvasSize by remember { mutableStateOf(Size.Zero) }

    // Pinch-to-Zoom dynamic state
    var zoomScale by remember { mutableStateOf(1f) }
    // Zoom and pan change only how the image is viewed; they never enter the crop fractions, so
    // the crop result is the same at any zoom.
    var panOffset by remember { mutableStateOf(Offset.Zero) }

    // The pointerInput block below is keyed on the bitmap only, so its coroutine outlives
    // recompositions; reading these holders gets the latest crop values and callback instead of
    // the ones from the first composition.
    val currentCropX = rememberUpdatedState(cropX)
    val currentCropY = rememberUpdatedState(cropY)
    val currentCropW = rememberUpdatedState(cropW)
    val currentCropH = rememberUpdatedState(cropH)
    val currentOnCropChange = rememberUpdatedState(onCropChange)

    // This transform detector sits on the parent Box; the overlay below consumes the moves of a
    // handle drag, and a transform detector that sees consumed changes stops, so dragging a handle
    // does not also pan or zoom.
    Box(
        modifier = modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).background(Color(0xFF1E1E1E))
            .pointerInput(Unit) {
                // Multi-finger pinch-to-zoom and pan gestures
                detectTransformGestures { _, pan, zoom, _ ->
                    val newScale = (zoomScale * zoom).coerceIn(1f, 4f)
                    zoomScale = newScale
                    if (newScale > 1f) {
                        // Constrain panning pan offset so it doesn't drift out of bounds
                        val maxPanX = (canvasSize.width * (newScale - 1f)) / 2f
                        val maxPanY = (canvasSize.height * (newScale - 1f)) / 2f
                        panOffset = Offset(
                            (panOffset.x + pan.x).coerceIn(-maxPanX, maxPanX),
                            (panOffset.y + pan.y).coerceIn(-maxPanY, maxPanY)
                        )
                    } else {
                        // Back at scale 1 any leftover pan is dropped so the image sits centred
                        // again.
                        panOffset = Offset.Zero
                    }
                }
            }
    ) {
        // Underlying image with scale-to-fit + zooming graphics layer modifier
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Photo Preview",
            modifier = Modifier.fillMaxSize().graphicsLayer(
                scaleX = zoomScale,
                scaleY = zoomScale,
                translationX = panOffset.x,
                translationY = panOffset.y
            ),
            contentScale = ContentScale.Fit
        )

        // Transparent overlay canvas for dragging the crop boundaries
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(bitmap) {
                // Each pass handles one gesture from first down until every pointer is up; keying
                // pointerInput on the bitmap restarts this loop when the bitmap changes.
                awaitEachGesture {
                        // requireUnconsumed = false lets the overlay see the down even if
                        // something else already consumed it.
                        val touch = awaitFirstDown(requireUnconsumed = false)
                        touch.consume()

                        var currentHandle = DragHandle.NONE
                        // Same fit mapping as the draw block: the whole bitmap is scaled to fit
                        // and centred. Example: canvas 1000x800 and bitmap 4000x3000 give scR =
                        // min(0.25, 0.267) = 0.25, dw 1000, dh 750, ox 0, oy 25.
                        val currentRect = if (canvasSize.width > 0f && canvasSize.height > 0f) {
                            // map crop ratios to unzoomed drawing coordinates
                            val scR = min(canvasSize.width / bitmap.width, canvasSize.height / bitmap.height)
                            val dw = bitmap.width * scR
                            val dh = bitmap.height * scR
                            val ox = (canvasSize.width - dw) / 2f
                            val oy = (canvasSize.height - dh) / 2f

                            val left = currentCropX.value * dw + ox
                            val top = currentCropY.value * dh + oy
                            val right = (currentCropX.value + currentCropW.value) * dw + ox
                            val bottom = (currentCropY.value + currentCropH.value) * dh + oy
                            Rect(left, top, right, bottom)
                        } else {
                            Rect.Zero
                        }

                        // Evaluate position of user's finger in local unzoomed coordinate space
                        val unzoomedPos = Offset(
                            (touch.position.x - panOffset.x - canvasSize.width / 2f) / zoomScale + canvasSize.width / 2f,
                            (touch.position.y - panOffset.y - canvasSize.height / 2f) / zoomScale + canvasSize.height / 2f
                        )

                        // When no handle is hit, the gesture ends here without editing the crop.
                        currentHandle = hitHandle(unzoomedPos, currentRect, hitRadiusPx)

                        if (currentHandle != DragHandle.NONE) {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Ends the drag once every finger is up.
                                if (event.changes.all { !it.pressed }) break
                                // Once the first finger has lifted, other fingers move nothing.
                                val drag = event.changes.firstOrNull { it.id == touch.id } ?: continue
                                drag.consume()

                                // Compute delta in unzoomed screen coordinate space
                                val dragDeltaX = (drag.position.x - drag.previousPosition.x) / zoomScale
                                val dragDeltaY = (drag.position.y - drag.previousPosition.y) / zoomScale

                                // convert delta pixels into bitmap normalized ratio scales
                                val scR = min(canvasSize.width / bitmap.width, canvasSize.height / bitmap.height)
                                val dw = bitmap.width * scR
                                val dh = bitmap.height * scR

                                // Each event adds its own small delta to the most recent
                                // fractions, so the rectangle follows the finger step by step.
                                var nx = currentCropX.value
                                var ny = currentCropY.value
                                var nw = currentCropW.value
                                var nh = currentCropH.value

                                // Neither width nor height may drop below 12% of the displayed
                                // image.
                                val minSlice = 0.12f

                                // These are fractions of the displayed image size. Example: dw
                                // 1000 and a 50px drag give 0.05.
                                val dXRatio = dragDeltaX / dw
                                val dYRatio = dragDeltaY / dh

                                // Handles on the left or top move the origin and shrink the size
                                // by the same amount, so the opposite edge stays put. TOP_LEFT
                                // with dXRatio 0.05 turns x 0.2, w 0.5 into x 0.25, w 0.45, and
                                // the right edge stays at 0.7.
                                when (currentHandle) {
                                    DragHandle.TOP_LEFT -> {
                                        nx += dXRatio; ny += dYRatio; nw -= dXRatio; nh -= dYRatio
                                    }
                                    DragHandle.TOP_RIGHT -> {
                                        ny += dYRatio; nw += dXRatio; nh -= dYRatio
                                    }
                                    DragHandle.BOTTOM_LEFT -> {
                                        nx += dXRatio; nw -= dXRatio; nh += dYRatio
                                    }
                                    DragHandle.BOTTOM_RIGHT -> {
                                        nw += dXRatio; nh += dYRatio
                                    }
                                    DragHandle.TOP -> {
                                        ny += dYRatio; nh -= dYRatio
                                    }
                                    DragHandle.BOTTOM -> {
                                        nh += dYRatio
                                    }
                                    DragHandle.LEFT -> {
                                        nx += dXRatio; nw -= dXRatio
                                    }
                                    DragHandle.RIGHT -> {
                                        nw += dXRatio
                                    }
                                    DragHandle.CENTER -> {
                                        nx += dXRatio; ny += dYRatio
                                    }
                                    else -> {}
                                }

                                // Graceful Bounds constrains
                                if (currentHandle == DragHandle.CENTER) {
                                    // A centre drag moves the rectangle without resizing it, and
                                    // this clamp keeps it wholly inside the image.
                                    nx = nx.coerceIn(0f, 1f - nw)
                                    ny = ny.coerceIn(0f, 1f - nh)
                                } else {
                                    // Overshoot past the left or top edge is taken off the size,
                                    // so the far edge keeps its place: x -0.03 with w 0.53 becomes
                                    // x 0, w 0.50.
                                    if (nx < 0f) { nw += nx; nx = 0f }
                                    if (ny < 0f) { nh += ny; ny = 0f }
                                    // Past the right or bottom edge, the size is trimmed so the
                                    // rectangle ends exactly at 1.
                                    if (nx + nw > 1f) nw = 1f - nx
                                    if (ny + nh > 1f) nh = 1f - ny
                                    // For left-side handles, x is also re-derived from the
                                    // previous right edge so that edge does not creep. Example:
                                    // previous x 0.3, w 0.2 gives x 0.38, w 0.12, right edge still
                                    // 0.5.
                                    if (nw < minSlice) {
                                        if (currentHandle == DragHandle.LEFT || currentHandle == DragHandle.TOP_LEFT || currentHandle == DragHandle.BOTTOM_LEFT) {
                                            nx = currentCropX.value + currentCropW.value - minSlice
                                        }
                                        nw = minSlice
                                    }
                                    // The same rule vertically: for top-side handles, y is pinned
                                    // so the previous bottom edge stays where it was.
                                    if (nh < minSlice) {
                                        if (currentHandle == DragHandle.TOP || currentHandle == DragHandle.TOP_LEFT || currentHandle == DragHandle.TOP_RIGHT) {
                                            ny = currentCropY.value + currentCropH.value - minSlice
                                        }
                                        nh = minSlice
                                    }
                                }
                                // The parent stores the new fractions, which recomposes this
                                // canvas with fresh props and updates the holders read on the next
                                // event.
                                currentOnCropChange.value(nx, ny, nw, nh)
                            }
                        }

                }
            }
        ) {
            // canvasSize is set only here, in the draw pass, and the gesture handlers depend on
            // it.
            canvasSize = size
            if (size.width > 0f && size.height > 0f) {
                // Must match the fit mapping in the gesture code; if the two differ, touches land
                // away from the drawn handles.
                val scr = min(size.width / bitmap.width, size.height / bitmap.height)
                val pw = bitmap.width * scr
                val ph = bitmap.height * scr
                val pox = (size.width - pw) / 2f
                val poy = (size.height - ph) / 2f

                // Unzoomed drawing coordinates
                val lx = cropX * pw + pox
                val ty = cropY * ph + poy
                val rx = (cropX + cropW) * pw + pox
                val by = (cropY + cropH) * ph + poy

                // Map them using the zoomed graphics scaling logic
                val cx = size.width / 2f
                val cy = size.height / 2f

                // Forward form of the graphicsLayer transform (scale about the centre, then
                // translate), so the overlay sits exactly on the zoomed image.
                fun transformX(px: Float): Float = panOffset.x + cx + (px - cx) * zoomScale
                fun transformY(py: Float): Float = panOffset.y + cy + (py - cy) * zoomScale

                val cropRectTransformed = Rect(
                    transformX(lx), transformY(ty), transformX(rx), transformY(by)
                )

                // The overlay is drawn in screen space after the transform, so its border and
                // brackets keep a fixed pixel size at any zoom.
                drawCropOverlay(cropRectTransformed, visualLenPx)
            }
        }

        // Floating Zoom HUD indicator
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.clip(CircleShape).background(Color(0xCC000000)).padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // Shows one decimal place, for example scale 2 reads "2.0x Zoom".
                Text(
                    text = "%.1fx Zoom".format(zoomScale),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The view-reset button appears only while zoomed and clears zoom and pan, not the
            // crop.
            if (zoomScale > 1f) {
                Spacer(modifier = Modifier.width(6.dp))
                IconButton(
                    onClick = {
                        zoomScale = 1f
                        panOffset = Offset.Zero
                    },
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(Color(0xCC000000))
                ) {
                    Text("Reset", color = Color.White, fontSize = 10.sp)
                }
            }
        }
    }
}

/** Identifies the drag handle under a given touch point */
internal fun hitHandle(touch: Offset, rect: Rect, hitRadiusPx: Float): DragHandle {
    // Each flag is true when the touch lies within the radius of one edge line, whatever its
    // position along that edge.
    val nearL = abs(touch.x - rect.left) < hitRadiusPx
    val nearR = abs(touch.x - rect.right) < hitRadiusPx
    val nearT = abs(touch.y - rect.top) < hitRadiusPx
    val nearB = abs(touch.y - rect.bottom) < hitRadiusPx
    
    // inH and inV test the rectangle widened by the radius, so edge hits must also fall within the
    // edge's span.
    val inH = touch.x in (rect.left - hitRadiusPx)..(rect.right + hitRadiusPx)
    val inV = touch.y in (rect.top - hitRadiusPx)..(rect.bottom + hitRadiusPx)
    
    // Corners are checked before edges and edges before the interior. With rect 100..500 by
    // 100..400 and radius 50, touch (120,130) gives TOP_LEFT, (300,110) gives TOP, and (300,250)
    // gives CENTER. If the rect is narrower than twice the radius, both nearL and nearR can be
    // true and the left-hand case wins by order.
    return when {
        nearL && nearT -> DragHandle.TOP_LEFT
        nearR && nearT -> DragHandle.TOP_RIGHT
        nearL && nearB -> DragHandle.BOTTOM_LEFT
        nearR && nearB -> DragHandle.BOTTOM_RIGHT
        nearL && inV -> DragHandle.LEFT
        nearR && inV -> DragHandle.RIGHT
        nearT && inH -> DragHandle.TOP
        nearB && inH -> DragHandle.BOTTOM
        touch.x in rect.left..rect.right && touch.y in rect.top..rect.bottom -> DragHandle.CENTER
        else -> DragHandle.NONE
    }
}

/** Canvas drawing overlay for crop grids and selection corners */
private fun DrawScope.drawCropOverlay(rect: Rect, handleVisualLenPx: Float) {
    // Border and bracket thickness derive from this 3dp stroke.
    val sw = 3.dp.toPx()
    val dimColor = Color(0x99000000)
    val borderColor = Color.White
    val gridColor = Color(0x66FFFFFF)
    val cornerColor = Color.White
    
    // Dark overlay with gaps for crop area
    drawRect(color = dimColor, topLeft = Offset(0f, 0f), size = Size(size.width, rect.top))
    drawRect(color = dimColor, topLeft = Offset(0f, rect.bottom), size = Size(size.width, size.height - rect.bottom))
    // The side bands cover only the band between top and bottom, so the four dim rectangles meet
    // without overlapping and the crop area stays undimmed.
    drawRect(color = dimColor, topLeft = Offset(0f, rect.top), size = Size(rect.left, rect.height))
    drawRect(color = dimColor, topLeft = Offset(rect.right, rect.top), size = Size(size.width - rect.right, rect.height))
    
    // Rule of thirds grid dash line effects
    val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
    // i = 1 and 2 give lines at one third and two thirds of the crop width and height.
    for (i in 1..2) {
        val gx = rect.left + (rect.width * i) / 3f
        val gy = rect.top + (rect.height * i) / 3f
        drawLine(gridColor, Offset(gx, rect.top), Offset(gx, rect.bottom), 1.5.dp.toPx(), pathEffect = dash)
        drawLine(gridColor, Offset(rect.left, gy), Offset(rect.right, gy), 1.5.dp.toPx(), pathEffect = dash)
    }
    
    // Border
    drawRect(color = borderColor, topLeft = Offset(rect.left, rect.top), size = Size(rect.width, rect.height), style = Stroke(sw))
    
    // Corner brackets
    val cLen = handleVisualLenPx
    // The sign pair for each corner turns its two bracket arms inward along the adjacent edges.
    val corners = listOf(
        Triple(Offset(rect.left, rect.top), 1f, 1f),
        Triple(Offset(rect.right, rect.top), -1f, 1f),
        Triple(Offset(rect.left, rect.bottom), 1f, -1f),
        Triple(Offset(rect.right, rect.bottom), -1f, -1f)
    )
    
    for ((pt, dx, dy) in corners) {
        // Brackets use 3.5 times the border width so they stand out as grab points.
        drawLine(cornerColor, pt, Offset(pt.x + dx * cLen, pt.y), sw * 3.5f)
        drawLine(cornerColor, pt, Offset(pt.x, pt.y + dy * cLen), sw * 3.5f)
    }
    
    // Edge midpoint circle dots
    val mids = listOf(
        Offset(rect.left + rect.width / 2f, rect.top),
        Offset(rect.left + rect.width / 2f, rect.bottom),
        Offset(rect.left, rect.top + rect.height / 2f),
        Offset(rect.right, rect.top + rect.height / 2f)
    )
    for (pt in mids) {
        // Dots mark the edge midpoints, where edge-only handles are grabbed, with radius four
        // times the stroke width.
        drawCircle(cornerColor, sw * 4f, pt)
    }
}
