/*
 * Holds a set of style names; NoStyle is the fixed empty-set case.
 */
package io.ralraro.arazzo.internal.diagram

sealed interface TextStyle {
    data class Style(override val styles: Set<String>) : TextStyle
    data object NoStyle : TextStyle {
        override val styles: Set<String> = emptySet()
    }
    val styles: Set<String>
}
