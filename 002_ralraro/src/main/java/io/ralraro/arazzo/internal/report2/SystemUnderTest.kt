/*
 * Describes the tested system by name, protocol, source and URL, exposed as a map keyed by
 * property name.
 */
package io.ralraro.arazzo.internal.report2

data class SystemUnderTest(
    val name: String,
    val protocol: String,
    val source: String,
    val url: String
) {
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "protocol" to protocol,
        "source" to source,
        "url" to url
    )
}
