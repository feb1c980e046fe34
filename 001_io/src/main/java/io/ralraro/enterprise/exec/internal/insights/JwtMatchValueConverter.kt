/*
 * Picocli converter that parses an option value as JSON into a JsonNode for claim matching. A
 * parse exception or a null tree becomes IllegalArgumentException with a fixed message.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import picocli.CommandLine

class JwtMatchValueConverter : CommandLine.ITypeConverter<JsonNode> {
    private val objectMapper = ObjectMapper()

    override fun convert(value: String): JsonNode = parseJson(value)

    fun parseJson(value: String): JsonNode =
        runCatching { objectMapper.readTree(value) }.getOrNull()
            ?: throw IllegalArgumentException("JWT match value must be valid JSON.")
}
