package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.databind.JsonNode

data class Extensions(
    private val extensionsMap: MutableMap<String, JsonNode?> = mutableMapOf(),
) {
    @JsonAnySetter
    fun setExtension(key: String, value: JsonNode?) {
        // A non-"x-" key fails the parse instead of being silently dropped.
        if (!key.startsWith("x-")) {
            throw IllegalArgumentException("Unsupported field '$key'. Extension fields must start with 'x-'")
        }
        extensionsMap[key] = value
    }

    @JsonAnyGetter
    fun getExtensions(): Map<String, JsonNode?> = extensionsMap.toMap()
}
