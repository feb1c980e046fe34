/*
 * Builds the report's title, logo, alt text, heading and output directory from flags, each falling
 * back to a built-in default.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.core.utilities.Flags

data class HtmlReportConfiguration(val title: String, val logo: String, val logoAltText: String, val heading: String, val outDir: String) {
    companion object HtmlReportConfigurationFactory {
        fun fromFlags(): HtmlReportConfiguration {
            // Each flag is read on its own, so any subset can be overridden; a null from Flags
            // selects the literal default.
            val title = Flags.getStringValue("ARAZZO_REPORT_TITLE") ?: "Ralraro Report"
            val logo = Flags.getStringValue("ARAZZO_REPORT_LOGO") ?: "assets/ralraro-logo.svg"
            val logoAltText = Flags.getStringValue("ARAZZO_REPORT_LOGO_ALT_TEXT") ?: "Ralraro Logo"
            val heading = Flags.getStringValue("ARAZZO_REPORT_HEADING") ?: "Workflow Test Results"
            // The default output directory is relative, so it resolves against the process's
            // working directory.
            val outDir = Flags.getStringValue("ARAZZO_REPORT_DIR") ?: "./build/reports/ralraro/Arazzo/html"
            return HtmlReportConfiguration(title, logo, logoAltText, heading, outDir)
        }
    }
}
