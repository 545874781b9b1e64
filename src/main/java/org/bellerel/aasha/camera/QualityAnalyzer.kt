/*
 * Grades a cropped camera region into one QualityState through a fixed chain of checks: minimum
 * size, then whether most sampled pixels are red-dominant, then mean luminance bounds, then
 * Laplacian variance as a sharpness score. The first failing check decides the result, so a frame
 * that is both dark and blurry reports TOO_DARK. Any exception thrown while reading pixels becomes
 * ERROR.
 */
package org.bellerel.aasha.camera

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

object QualityAnalyzer {

    private const val MIN_LUMINANCE = 35f
    private const val MAX_LUMINANCE = 230f
    private const val MIN_LAPLACIAN_VAR = 60.0
    private const val MIN_CROP_SIZE = 40
    private const val MIN_RED_MARGIN = 10

    fun analyze(roiBitmap: Bitmap?): QualityState {
        // Checked before any pixel is read, so a 39 by 200 crop returns POSITIONING.
        if (roiBitmap == null || roiBitmap.width < MIN_CROP_SIZE || roiBitmap.height < MIN_CROP_SIZE) {
            return QualityState.POSITIONING
        }

        return try {
            // 1. Global material check
            if (!checkHumanTissueColor(roiBitmap)) {
                return QualityState.NOT_BODY_PART
            }

            val avgLuminance = computeMeanLuminance(roiBitmap)
            val laplacianVar = computeLaplacianVariance(roiBitmap)

            when {
                avgLuminance < MIN_LUMINANCE -> QualityState.TOO_DARK
                avgLuminance > MAX_LUMINANCE -> QualityState.TOO_BRIGHT
                laplacianVar < MIN_LAPLACIAN_VAR -> QualityState.TOO_BLURRY
                else -> QualityState.LOOKS_GOOD
            }
        } catch (e: Exception) {
            QualityState.ERROR
        }
    }

    /**
     * Material check: on the same grid as computeMeanLuminance, most sampled pixels must be warm
     * and red-dominant, as skin, the inner eyelid and a nail bed are. Grey, green or blue fails.
     */
    private fun checkHumanTissueColor(bitmap: Bitmap): Boolean {
        val stepX = maxOf(1, bitmap.width / 20)
        val stepY = maxOf(1, bitmap.height / 20)
        var tissue = 0
        var count = 0

        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                // Red must beat both green and blue by more than 10: (200, 150, 140) counts, while
                // (120, 115, 90) does not because 120 is not above 125.
                if (r > Color.green(pixel) + MIN_RED_MARGIN && r > Color.blue(pixel) + MIN_RED_MARGIN) tissue++
                count++
            }
        }
        // A strict majority is needed, so 200 tissue samples out of 400 fails and 201 passes.
        return tissue * 2 > count
    }

    private fun computeMeanLuminance(bitmap: Bitmap): Float {
        val stepX = maxOf(1, bitmap.width / 20)
        val stepY = maxOf(1, bitmap.height / 20)
        var totalLuminance = 0f
        var count = 0

        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // The weights sum to 1, so the mean stays within 0 to 255 and compares directly
                // with the 35 and 230 limits.
                totalLuminance += (0.299f * r + 0.587f * g + 0.114f * b)
                count++
            }
        }
        return if (count > 0) totalLuminance / count else 0f
    }

    private fun computeLaplacianVariance(bitmap: Bitmap): Double {
        val width = bitmap.width
        val height = bitmap.height
        // This grid is denser than the luminance pass; a 40-pixel-wide crop gives step 1.
        val stepX = maxOf(1, width / 40)
        val stepY = maxOf(1, height / 40)
        val laplacians = mutableListOf<Double>()

        // Starting at 1 and stopping before the last row and column keeps all four neighbours
        // inside the bitmap.
        for (y in 1 until height - 1 step stepY) {
            for (x in 1 until width - 1 step stepX) {
                val center = grayscale(bitmap.getPixel(x, y))
                val top = grayscale(bitmap.getPixel(x, y - 1))
                val bottom = grayscale(bitmap.getPixel(x, y + 1))
                val left = grayscale(bitmap.getPixel(x - 1, y))
                val right = grayscale(bitmap.getPixel(x + 1, y))

                // Flat areas give 0; for example, centre 100 with neighbours 100, 100, 100 and 140
                // gives 40.
                val laplacian = abs(top + bottom + left + right - 4.0 * center)
                laplacians.add(laplacian)
            }
        }

        if (laplacians.isEmpty()) return 0.0
        val mean = laplacians.average()
        // This is the population variance of the responses. A sharp crop mixes zeros with large
        // edge values, while blur pulls them toward one value and drops the variance below 60.
        return laplacians.sumOf { (it - mean) * (it - mean) } / laplacians.size
    }

    private fun grayscale(pixel: Int): Double {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        return 0.299 * r + 0.587 * g + 0.114 * b
    }
}
