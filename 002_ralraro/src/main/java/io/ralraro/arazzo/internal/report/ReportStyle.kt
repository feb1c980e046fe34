/*
 * Carries a set of style names, either a given set in Style or an always empty set in NoStyle.
 */
package io.ralraro.arazzo.internal.report

internal sealed interface ReportStyle {
    val styles: Set<String>
    data class Style(override val styles: Set<String>) : ReportStyle

    data object NoStyle : ReportStyle {
        private val emptyStyles = emptySet<String>()
        override val styles: Set<String>
            get() = emptyStyles
    }
}
