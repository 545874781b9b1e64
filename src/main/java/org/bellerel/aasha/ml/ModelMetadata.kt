/*
 * Reads model settings for eye, nail and palm from a JSON asset into three ModelConfig values, one
 * per body part. loadFromAssets reads the whole asset into a string and parses it. It passes each
 * of the three nested objects to parseConfig. Any failure becomes null, so callers must handle a
 * missing result. configFor then returns the stored config for a given BodyPart.
 */
package org.bellerel.aasha.ml

import android.content.Context
import org.json.JSONObject

data class ModelMetadata(
    val eye: ModelConfig,
    val nail: ModelConfig,
    val palm: ModelConfig,
) {
    /**
     * There is no else branch, so this compiles only while these three cases cover every BodyPart.
     */
    fun configFor(bodyPart: BodyPart): ModelConfig = when (bodyPart) {
        BodyPart.EYE -> eye
        BodyPart.NAIL -> nail
        BodyPart.PALM -> palm
    }

    companion object {
        /**
         * Loads model_metadata.json from app assets.
         * Returns null if the file is missing or malformed.
         */
        fun loadFromAssets(context: Context): ModelMetadata? {
            return try {
                val jsonString = context.assets.open("model_metadata.json")
                    .bufferedReader()
                    .use { it.readText() }
                val json = JSONObject(jsonString)
                ModelMetadata(
                    eye  = parseConfig(BodyPart.EYE,  json.getJSONObject("eye")),
                    nail = parseConfig(BodyPart.NAIL, json.getJSONObject("nail")),
                    palm = parseConfig(BodyPart.PALM, json.getJSONObject("palm")),
                )
            } catch (e: Exception) {
                // Catching Exception gives the same null for a missing asset, bad JSON, an absent
                // key or an unknown enum string, and the cause is dropped.
                null
            }
        }

        /**
         * Every key is required: a missing key makes a get call throw, and unknown pixelRange or
         * outputType strings throw as well. positiveThreshold is read as a double and narrowed to
         * Float.
         */
        private fun parseConfig(bodyPart: BodyPart, obj: JSONObject): ModelConfig =
            ModelConfig(
                bodyPart           = bodyPart,
                file               = obj.getString("file"),
                width              = obj.getInt("width"),
                height             = obj.getInt("height"),
                channels           = obj.getInt("channels"),
                inputType          = obj.getString("inputType"),
                pixelRange         = when (val v = obj.getString("pixelRange")) {
                    "0_255" -> PixelRange.RANGE_0_255
                    "0_1"   -> PixelRange.RANGE_0_1
                    else    -> throw IllegalArgumentException("Unknown pixelRange: $v")
                },
                outputType         = when (val v = obj.getString("outputType")) {
                    "SIGMOID_SINGLE"    -> OutputType.SIGMOID_SINGLE
                    "SOFTMAX_TWO_CLASS" -> OutputType.SOFTMAX_TWO_CLASS
                    else                -> throw IllegalArgumentException("Unknown outputType: $v")
                },
                anemicOutputIndex  = obj.getInt("anemicOutputIndex"),
                positiveThreshold  = obj.getDouble("positiveThreshold").toFloat(),
            )
    }
}
