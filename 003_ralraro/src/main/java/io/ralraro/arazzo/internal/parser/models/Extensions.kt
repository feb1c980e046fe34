/*
 * Collects properties that Jackson finds with no matching field. Only keys beginning with "x-" are
 * kept; all others are silently dropped.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter

data class Extensions(
    private val extensionsMap: MutableMap<String, Any?> = mutableMapOf()
) {
    @JsonAnySetter
    fun setExtension(key: String, value: Any?) {
        if (key.startsWith("x-")) {
            extensionsMap[key] = value
        }
    }

    @JsonAnyGetter
    fun getExtensions(): Map<String, Any?> = extensionsMap.toMap()
}
