// Stand-in for the missing shared library: io.ralraro.core.config.ConfigTemplateUtils, ConfigTemplateVariable,
// ConfigPathMapper, EmptyConfigCollectionFilter (written from their callers).
package io.ralraro.core.config

import io.ralraro.core.utilities.Flags
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File

/**
 * A "${NAME:default}" token in a config value. [names] are the settings looked up in turn (written
 * "${A|B:default}"); [startIndex] and [endIndex] are the first and last character of the token.
 */
data class ConfigTemplateVariable(
    val fullText: String,
    val names: List<String>,
    val defaultValue: String?,
    val startIndex: Int,
    val endIndex: Int
)

/** Config values may hold ${NAME:default} tokens, resolved from system properties, then environment variables. */
object ConfigTemplateUtils {
    private val token = Regex("""\$\{([^{}:]+)(?::([^{}]*))?}""")

    fun findVariableTokens(template: String): List<ConfigTemplateVariable> =
        token.findAll(template).map { match ->
            ConfigTemplateVariable(
                fullText = match.value,
                names = match.groupValues[1].split('|').map { it.trim() }.filter { it.isNotEmpty() },
                defaultValue = match.groups[2]?.value,
                startIndex = match.range.first,
                endIndex = match.range.last
            )
        }.toList()

    fun isConfigTemplate(value: String): Boolean = token.containsMatchIn(value)

    fun isFullTemplateToken(value: String): Boolean = token.matches(value)

    fun createTemplate(names: List<String>, defaultValue: String): String = "\${${names.joinToString("|")}:$defaultValue}"

    fun resolveTemplateValue(template: String): String =
        token.replace(template) { match ->
            val names = match.groupValues[1].split('|').map { it.trim() }
            names.firstNotNullOfOrNull(Flags::getStringValue) ?: match.groups[2]?.value ?: match.value
        }

    /** [node] with every templated text value resolved. */
    fun resolveTemplateValue(node: JsonNode): JsonNode = when (node) {
        is TextNode -> if (isConfigTemplate(node.asText())) TextNode(resolveTemplateValue(node.asText())) else node
        is ObjectNode -> node.deepCopy().also { copy -> node.fieldNames().forEach { copy.set<JsonNode>(it, resolveTemplateValue(node[it])) } }
        is ArrayNode -> node.deepCopy().also { copy -> node.forEachIndexed { i, item -> copy.set(i, resolveTemplateValue(item)) } }
        else -> node
    }
}

/** Rewrites the file paths found while a config is transformed, following the position in the config. */
interface ConfigPathMapper {
    fun map(path: String, baseDirectory: File): String
    fun child(segment: String): ConfigPathMapper
    fun child(index: Int): ConfigPathMapper

    /** Leaves every path as it is. */
    object Identity : ConfigPathMapper {
        override fun map(path: String, baseDirectory: File): String = path
        override fun child(segment: String): ConfigPathMapper = this
        override fun child(index: Int): ConfigPathMapper = this
    }
}

/** Jackson value filter (JsonInclude.Include.CUSTOM) that leaves out null, empty collections and empty maps. */
class EmptyConfigCollectionFilter {
    override fun equals(other: Any?): Boolean = when (other) {
        null -> true
        is Collection<*> -> other.isEmpty()
        is Map<*, *> -> other.isEmpty()
        is Array<*> -> other.isEmpty()
        else -> false
    }

    override fun hashCode(): Int = 0
}
