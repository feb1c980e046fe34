/*
 * Carries the HTML report's page title, logo, logo alt text and heading, flattened into a map
 * keyed by property name.
 */
package io.ralraro.arazzo.internal.htmlreport

data class ReportVariables(
    val pageTitle: String,
    val logo: String,
    val logoAltText: String,
    val pageHeading: String
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "pageTitle" to pageTitle,
            "logo" to logo,
            "logoAltText" to logoAltText,
            "pageHeading" to pageHeading
        )
    }
}
