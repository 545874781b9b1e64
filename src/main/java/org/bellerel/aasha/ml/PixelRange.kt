/*
 * Names the two pixel ranges parsed from the strings "0_255" and "0_1".
 */
package org.bellerel.aasha.ml

enum class PixelRange { RANGE_0_255, RANGE_0_1 }
