package io.ralraro.enterprise.json.template.interpolation.source

/**
 * A named source of values for template lookups; resolve gives the raw text of a lookup name, or
 * null when this source does not hold it.
 */
interface ValueSource {
    val id: String

    fun resolve(name: String): String?
}
