/*
 * Maps the four parameter locations to lowercase names. findByValue lowercases its input, so
 * "Header" finds HEADER, and an unknown name gives null.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

enum class ParameterLocation(val value: String) {
    PATH("path"),
    QUERY("query"),
    HEADER("header"),
    COOKIE("cookie");

    companion object Finder {
        fun findByValue(value: String): ParameterLocation? {
            val lowercaseValue = value.lowercase()
            return ParameterLocation.entries.find { it.value == lowercaseValue }
        }
    }
}
