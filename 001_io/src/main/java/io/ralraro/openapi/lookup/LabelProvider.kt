/*
 * Supplies a text label on demand to whatever reads it.
 */
package io.ralraro.openapi.lookup

interface LabelProvider {
    val label: String
}
