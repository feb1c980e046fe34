/*
 * Holds the HTML report's display text, logo and output directory, which fromEnvironment reads
 * from flags and fills with built-in defaults.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.utilities.Flags

data class HtmlReportConfiguration(
    val title: String,
    val logo: String,
    val logoAltText: String,
    val heading: String,
    val outputDirectory: String
) {
    companion object {
        fun fromEnvironment(): HtmlReportConfiguration {
            // Each field falls back to its default when Flags.getStringValue returns null; for
            // example, with ARAZZO_REPORT_DIR unset the output goes to
            // ./build/reports/ralraro/arazzo/html.
            return HtmlReportConfiguration(
                title = Flags.getStringValue("ARAZZO_REPORT_TITLE") ?: "Ralraro Report",
                logo = Flags.getStringValue("ARAZZO_REPORT_LOGO") ?: "assets/ralraro-logo.svg",
                logoAltText = Flags.getStringValue("ARAZZO_REPORT_LOGO_ALT_TEXT") ?: "Ralraro Logo",
                heading = Flags.getStringValue("ARAZZO_REPORT_HEADING") ?: "Workflow Test Results",
                outputDirectory = Flags.getStringValue("ARAZZO_REPORT_DIR") ?: "./build/reports/ralraro/arazzo/html",
            )
        }
    }
}
