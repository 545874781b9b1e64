/*
 * Names the two output layouts that ModelMetadata maps from its outputType strings.
 */
package org.bellerel.aasha.ml

enum class OutputType { SIGMOID_SINGLE, SOFTMAX_TWO_CLASS }
