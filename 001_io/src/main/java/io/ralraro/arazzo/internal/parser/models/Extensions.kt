/*
 * Collects the unknown fields of a parsed object as extensions, accepting only keys that start
 * with 'x-' and throwing IllegalArgumentException for any other key.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.NullNode

data class Extensions(
    private val extensionsMap: MutableMap<String, JsonNode?> = mutableMapOf(),
) : HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        if (!key.startsWith("x-")) {
            throw IllegalArgumentException("Unsupported field '$key'. Extension fields must start with 'x-'")
        }
        extensionsMap[key] = value
    }

    /**
     * Stored nulls are reported as JSON null nodes, so the returned map holds no null values.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensionsMap.mapValues { (_, value) -> value ?: NullNode.instance }
}
