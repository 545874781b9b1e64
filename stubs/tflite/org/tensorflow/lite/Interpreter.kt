/*
 * STAND-IN for TensorFlow Lite's Interpreter, whose native library is built for Android devices
 * only. It has just the members that BodyPartClassifier calls, and runs a stand-in model file:
 *
 *   # comment lines
 *   input 1 224 224 3          the input tensor's shape (NHWC, float32)
 *   output wR wG wB bias       one line per output: a logistic model over the mean red, green
 *                              and blue of the input, in the input's own pixel range
 *
 * One output gives sigmoid(z); two or more give the softmax of their z. Not trained weights.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp

class Tensor(private val shape: IntArray) {
    fun shape(): IntArray = shape.copyOf()
}

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        /**
         * Only stored and never read here, whereas TensorFlow Lite runs inference on that many
         * threads.
         */
        var numThreads: Int = 1
    }

    private val inputShape: IntArray
    private val outputs: List<FloatArray>

    init {
        val bytes = ByteArray(model.remaining())
        model.duplicate().get(bytes)
        val lines = String(bytes, Charsets.UTF_8).lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        val input = lines.firstOrNull { it.startsWith("input ") }
            ?: throw IllegalArgumentException("Model has no input shape")
        inputShape = input.split(Regex("\\s+")).drop(1).map { it.toInt() }.toIntArray()
        outputs = lines.filter { it.startsWith("output ") }
            .map { line -> line.split(Regex("\\s+")).drop(1).map { it.toFloat() }.toFloatArray() }
        require(outputs.isNotEmpty()) { "Model has no outputs" }
        val channels = inputShape.last()
        require(outputs.all { it.size == channels + 1 }) { "Each output needs $channels weights and a bias" }
    }

    fun getInputTensor(index: Int): Tensor {
        require(index == 0) { "Invalid input tensor index: $index" }
        return Tensor(inputShape)
    }

    fun run(input: Any, output: Any) {
        // Only a ByteBuffer input and an Array<FloatArray> output work; other types throw
        // ClassCastException, unlike TensorFlow Lite, which also accepts arrays.
        val buffer = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        buffer.rewind()
        val values = inputShape.fold(1) { acc, dim -> acc * dim }
        require(buffer.remaining() == values * 4) {
            "Input buffer has ${buffer.remaining()} bytes, the shape needs ${values * 4}"
        }
        val channels = inputShape.last()
        val means = DoubleArray(channels)
        for (i in 0 until values) means[i % channels] += buffer.getFloat().toDouble()
        for (c in 0 until channels) means[c] /= (values / channels).toDouble()

        val z = outputs.map { weights -> weights[channels] + (0 until channels).sumOf { weights[it] * means[it] } }
        val result = if (z.size == 1) {
            listOf(1.0 / (1.0 + exp(-z[0])))
        } else {
            val max = z.max()
            val e = z.map { exp(it - max) }
            e.map { it / e.sum() }
        }
        @Suppress("UNCHECKED_CAST")
        val target = (output as Array<FloatArray>)[0]
        require(target.size == result.size) { "Output has ${target.size} values, the model gives ${result.size}" }
        result.forEachIndexed { i, v -> target[i] = v.toFloat() }
    }

    /**
     * Releases nothing, so run keeps working afterwards, unlike TensorFlow Lite, which frees its
     * native interpreter.
     */
    fun close() {}
}
