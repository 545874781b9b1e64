/*
 * Scores one image of a body part with a TensorFlow Lite model described by a ModelConfig.
 * classify maps the model asset, builds an interpreter and checks its input tensor shape. It then
 * runs the model on the image and up to nine sub-crops, each turned into a float buffer by
 * ImagePreprocessor. Scores that are finite and within 0 to 1 are averaged and compared with the
 * config's threshold to form the vote. Every failure yields an inconclusive result whose reason is
 * the body part key in upper case plus a suffix, such as EYE_MODEL_MISSING.
 */
package org.bellerel.aasha.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class BodyPartClassifier(private val context: Context) {

    /**
     * A fresh interpreter is created and closed on each call, so nothing is shared between calls;
     * the timing starts here and so includes model loading and crop creation.
     */
    fun classify(bitmap: Bitmap, config: ModelConfig): ModelResult {
        val startTime = System.currentTimeMillis()
        var interpreter: Interpreter? = null
        
        try {
            // Load the model; a missing asset makes the result inconclusive
            val modelBuffer = try {
                loadModelFile(config.file)
            } catch (e: Exception) {
                return ModelResult.inconclusive(config.bodyPart, "${config.bodyPart.key.uppercase()}_MODEL_MISSING")
            }

            // Uses two threads per interpreter; any exception from the constructor ends in
            // MODEL_INIT_FAILED.
            interpreter = try {
                val options = Interpreter.Options().apply {
                    numThreads = 2
                }
                Interpreter(modelBuffer, options)
            } catch (e: Exception) {
                return ModelResult.inconclusive(config.bodyPart, "${config.bodyPart.key.uppercase()}_MODEL_INIT_FAILED")
            }

            // Validate input tensor shape
            val inputTensor = interpreter.getInputTensor(0)
            // The model must take exactly one image of height by width by channels, for example
            // [1, 224, 224, 3]; any other shape is reported before inference runs.
            val inputShape = intArrayOf(1, config.height, config.width, config.channels)
            if (!inputTensor.shape().contentEquals(inputShape)) {
                return ModelResult.inconclusive(config.bodyPart, "${config.bodyPart.key.uppercase()}_INPUT_SHAPE_MISMATCH")
            }

            // Run inference on the source and its sub-crops and average the scores
            val crops = createSubCrops(bitmap)
            val validScores = mutableListOf<Float>()

            for (crop in crops) {
                val inputByteBuffer = ImagePreprocessor.preprocess(crop, config)
                // A crop whose preprocessing fails is skipped rather than ending the whole call.
                if (inputByteBuffer != null) {
                    val outputArray = when (config.outputType) {
                        OutputType.SIGMOID_SINGLE -> arrayOf(FloatArray(1))
                        OutputType.SOFTMAX_TWO_CLASS -> arrayOf(FloatArray(2))
                    }

                    interpreter.run(inputByteBuffer, outputArray)

                    // Both output types read the same index, so for SIGMOID_SINGLE it must be 0;
                    // an index past the array throws and falls to the outer catch as
                    // INFERENCE_FAILED.
                    val anemicScore = when (config.outputType) {
                        OutputType.SIGMOID_SINGLE -> outputArray[0][config.anemicOutputIndex]
                        OutputType.SOFTMAX_TWO_CLASS -> outputArray[0][config.anemicOutputIndex]
                    }

                    // Protect against NaN or out-of-range output
                    if (!anemicScore.isInfinite() && !anemicScore.isNaN() && anemicScore >= 0f && anemicScore <= 1f) {
                        validScores.add(anemicScore)
                    }
                }
                // Only crops made by createSubCrops are recycled; the caller's bitmap is left
                // untouched.
                if (crop !== bitmap) crop.recycle()
            }

            // Reached when every crop failed preprocessing or gave a non-finite or out-of-range
            // score.
            if (validScores.isEmpty()) {
                return ModelResult.inconclusive(config.bodyPart, "${config.bodyPart.key.uppercase()}_PREPROCESS_FAILED")
            }

            // For example, scores 0.4 and 0.7 average to 0.55, which with a threshold of 0.5 gives
            // a positive vote.
            val meanScore = validScores.average().toFloat()
            val inferenceDuration = System.currentTimeMillis() - startTime

            return ModelResult(
                bodyPart = config.bodyPart,
                score = meanScore,
                threshold = config.positiveThreshold,
                vote = meanScore >= config.positiveThreshold,
                qualityPassed = true,
                modelValid = true,
                inferenceTimeMs = inferenceDuration
            )

        } catch (e: Exception) {
            return ModelResult.inconclusive(config.bodyPart, "${config.bodyPart.key.uppercase()}_INFERENCE_FAILED")
        } finally {
            // Runs on every return after the interpreter is built, including the early
            // inconclusive ones.
            interpreter?.close()
        }
    }

    /**
     * Returns the source first, then, when both sides exceed 20 pixels, a 90% centre crop, its
     * four corner crops, an 85% centre crop and 85% crops at top, bottom and left, ten bitmaps in
     * all.
     */
    private fun createSubCrops(source: Bitmap): List<Bitmap> {
        val crops = mutableListOf<Bitmap>()
        crops.add(source)
        try {
            val w = source.width
            val h = source.height
            // Small images get only the source, so their score comes from a single inference.
            if (w <= 20 || h <= 20) return crops
            
            // 90% center crop
            val w90 = (w * 0.9f).toInt().coerceAtLeast(1)
            val h90 = (h * 0.9f).toInt().coerceAtLeast(1)
            // For a 100 by 80 image the 90% crop is 90 by 72, offset (5, 4) to centre it; the 85%
            // crop below is 85 by 68 at (7, 6).
            crops.add(Bitmap.createBitmap(source, (w - w90) / 2, (h - h90) / 2, w90, h90))
            
            // Four corners of the 90% crop
            crops.add(Bitmap.createBitmap(source, 0, 0, w90, h90)) // Top Left
            crops.add(Bitmap.createBitmap(source, w - w90, 0, w90, h90)) // Top Right
            crops.add(Bitmap.createBitmap(source, 0, h - h90, w90, h90)) // Bottom Left
            crops.add(Bitmap.createBitmap(source, w - w90, h - h90, w90, h90)) // Bottom Right
            
            // 85% center crop
            val w85 = (w * 0.85f).toInt().coerceAtLeast(1)
            val h85 = (h * 0.85f).toInt().coerceAtLeast(1)
            crops.add(Bitmap.createBitmap(source, (w - w85) / 2, (h - h85) / 2, w85, h85))

            // Additional 85% crops along the edges
            crops.add(Bitmap.createBitmap(source, (w - w85) / 2, 0, w85, h85)) // Top
            crops.add(Bitmap.createBitmap(source, (w - w85) / 2, h - h85, w85, h85)) // Bottom
            crops.add(Bitmap.createBitmap(source, 0, (h - h85) / 2, w85, h85)) // Left
        } catch (e: Exception) {
            // Ignore sub-crop generation errors, return the crops made so far
        }
        // If a createBitmap call throws, the list holds only the crops made before it.
        return crops
    }

    /**
     * Memory-maps the model's byte range inside the app package; openFd throws for assets stored
     * compressed, which classify reports as MODEL_MISSING.
     */
    private fun loadModelFile(filename: String): MappedByteBuffer {
        val fileDescriptor = context.assets.openFd(filename)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        val buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        // Closing the stream and descriptor here is allowed because a mapped buffer stays valid
        // after its channel is closed.
        inputStream.close()
        fileDescriptor.close()
        return buffer
    }
}
