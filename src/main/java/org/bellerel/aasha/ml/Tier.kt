/*
 * Four plain tier constants: LOW, MODERATE, HIGH and INCONCLUSIVE.
 */
package org.bellerel.aasha.ml

enum class Tier { LOW, MODERATE, HIGH, INCONCLUSIVE }
