/*
 * Models a closed set of output styles, each exposing its set of style names.
 */
package io.ralraro.arazzo.internal.report

sealed interface OutputStyle {
    data class Style(override val styles: Set<String>) : OutputStyle
    data object NoStyle : OutputStyle {
        override val styles: Set<String> = emptySet()
    }

    val styles: Set<String>
}
