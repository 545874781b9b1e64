/*
 * Holds one body part's model settings, each field read from a metadata JSON object.
 */
package org.bellerel.aasha.ml

data class ModelConfig(
    val bodyPart: BodyPart,
    val file: String,
    val width: Int,
    val height: Int,
    val channels: Int,
    val inputType: String,
    val pixelRange: PixelRange,
    val outputType: OutputType,
    val anemicOutputIndex: Int,
    val positiveThreshold: Float,
)
