package org.bellerel.aasha.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object CoordinateMapper {

    /**
     * Crops a bitmap to the normalized guide region.
     *
     * @param source The full camera frame bitmap
     * @param guide Normalized guide rectangle (0..1 coordinates)
     * @param rotationDegrees Rotation applied to the bitmap before cropping
     * @return Cropped bitmap of the guide region, or null on error
     */
    fun cropGuideRegion(
        source: Bitmap,
        guide: NormalizedGuideRect,
        rotationDegrees: Int = 0
    ): Bitmap? {
        return try {
            // Apply rotation if needed
            val rotatedBitmap = if (rotationDegrees != 0) {
                val matrix = Matrix().apply {
                    postRotate(rotationDegrees.toFloat())
                }
                // A 90 or 270 degree turn swaps width and height, so the guide fractions below
                // apply to the rotated size, not the source size.
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            } else {
                source
            }

            // x and y stop at the last pixel, and width and height run from 1 up to what remains
            // past them, so the crop always has at least one pixel and stays inside the bitmap.
            // Example: 1000 px wide, left 0.10, width 0.80 gives x = 100, width = 800.
            val x = (guide.left * rotatedBitmap.width).toInt()
                .coerceIn(0, rotatedBitmap.width - 1)
            val y = (guide.top * rotatedBitmap.height).toInt()
                .coerceIn(0, rotatedBitmap.height - 1)
            val width = (guide.width * rotatedBitmap.width).toInt()
                .coerceIn(1, rotatedBitmap.width - x)
            val height = (guide.height * rotatedBitmap.height).toInt()
                .coerceIn(1, rotatedBitmap.height - y)

            val cropped = Bitmap.createBitmap(rotatedBitmap, x, y, width, height)

            // Clean up intermediate rotated bitmap if we created a new one
            if (rotatedBitmap !== source) {
                rotatedBitmap.recycle()
            }

            cropped
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Crops a bitmap to a custom region defined by normalized coordinates.
     *
     * @param source The full camera frame bitmap
     * @param cropX Left position (0..0.95)
     * @param cropY Top position (0..0.95)
     * @param cropWidth Width (0..1)
     * @param cropHeight Height (0..1)
     * @return Cropped bitmap of the custom region, or null on error
     */
    fun cropCustomRegion(
        source: Bitmap,
        cropX: Float,
        cropY: Float,
        cropWidth: Float,
        cropHeight: Float
    ): Bitmap? {
        return try {
            // Capping the start at 0.95 leaves at least 5% of each side to the right of or below
            // it. Sizes are not capped first, so a zero or negative fraction becomes 1 px.
            val x = (cropX.coerceIn(0f, 0.95f) * source.width).toInt()
                .coerceIn(0, source.width - 1)
            val y = (cropY.coerceIn(0f, 0.95f) * source.height).toInt()
                .coerceIn(0, source.height - 1)
            val width = (source.width * cropWidth).toInt()
                .coerceIn(1, source.width - x)
            val height = (source.height * cropHeight).toInt()
                .coerceIn(1, source.height - y)

            Bitmap.createBitmap(source, x, y, width, height)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Converts an ImageProxy (from CameraX) to a rotated Bitmap.
     */
    fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
        return try {
            val bitmap = imageProxy.toBitmap()
            val rotation = imageProxy.imageInfo.rotationDegrees

            if (rotation != 0) {
                val matrix = Matrix().apply {
                    postRotate(rotation.toFloat())
                }
                val rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
                // createBitmap may hand back its input, so recycle only when a separate bitmap
                // came out.
                if (rotated !== bitmap) {
                    bitmap.recycle()
                }
                rotated
            } else {
                bitmap
            }
        } catch (e: Exception) {
            null
        }
    }
}
