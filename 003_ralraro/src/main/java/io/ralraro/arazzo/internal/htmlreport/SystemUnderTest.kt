/*
 * Describes the system under test by name, protocol, source and URL, flattened into a map keyed by
 * property name.
 */
package io.ralraro.arazzo.internal.htmlreport

data class SystemUnderTest(
    val name: String,
    val protocol: String,
    val source: String,
    val url: String,
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "name" to name,
            "protocol" to protocol,
            "source" to source,
            "url" to url
        )
    }
}
