/*
 * Turns a bitmap into the float input buffer a model expects. It scales the image to the config's
 * width and height, then writes red, green and blue for each pixel as native-order 32-bit floats,
 * scaled to the config's pixel range. Any exception yields null, which classify treats as a
 * skipped crop.
 */
package org.bellerel.aasha.ml

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ImagePreprocessor {

    fun preprocess(bitmap: Bitmap, config: ModelConfig): ByteBuffer? {
        return try {
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, config.width, config.height, true)
            
            val byteBuffer = ByteBuffer.allocateDirect(
                1 * config.width * config.height * config.channels * 4 // 1 batch, width, height, channels, 4 bytes per float
            )
            byteBuffer.order(ByteOrder.nativeOrder())

            val pixels = IntArray(config.width * config.height)
            resizedBitmap.getPixels(pixels, 0, config.width, 0, 0, config.width, config.height)

            var pixel = 0
            // Channel values are divided by this, so RANGE_0_1 maps a value of 255 to 1.0 while
            // RANGE_0_255 keeps it at 255.0.
            val scale = when (config.pixelRange) {
                PixelRange.RANGE_0_255 -> 1.0f
                PixelRange.RANGE_0_1 -> 255.0f
            }

            // Normalizing to channel-last RGB float32 Tensor
            for (i in 0 until config.width) {
                for (j in 0 until config.height) {
                    // pixel advances through the row-major array, so values are written in row
                    // order whichever loop is outer.
                    val color = pixels[pixel++]
                    val r = Color.red(color).toFloat()
                    val g = Color.green(color).toFloat()
                    val b = Color.blue(color).toFloat()

                    // Scale depend on the specified target pixel range
                    byteBuffer.putFloat(r / scale)
                    byteBuffer.putFloat(g / scale)
                    byteBuffer.putFloat(b / scale)
                }
            }

            // Rewinding puts the position back to zero so the interpreter reads the buffer from
            // its start.
            byteBuffer.rewind()
            if (resizedBitmap !== bitmap) {
                resizedBitmap.recycle()
            }
            byteBuffer
        } catch (e: Exception) {
            null
        }
    }
}
