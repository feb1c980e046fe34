// Stand-in for the missing shared library: io.ralraro.core.config.validation (RalraroConfigValidator,
// ConfigValidationResult, ConfigValidationOutput, ConfigValidationSeverity, ConfigValidationMetadata,
// ConfigSchemaOutputFormat). Written from their callers.
package io.ralraro.core.config.validation

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.configFromTree
import io.ralraro.core.config.jsonConfigMapper
import io.ralraro.core.config.versionOf
import io.ralraro.core.config.yamlConfigMapper
import java.io.File
import java.nio.file.Path

enum class ConfigValidationSeverity {
    ERROR,
    WARNING,
    INFO
}

enum class ConfigSchemaOutputFormat {
    LIST,
    HIERARCHICAL
}

data class ConfigValidationMetadata(
    val keyword: String? = null,
    val title: String? = null,
    val description: String? = null,
    val deprecated: Boolean? = null,
    val deprecationMessage: String? = null
)

/** One finding about a config file, located by JSON pointer. */
data class ConfigValidationOutput(
    val severity: ConfigValidationSeverity = ConfigValidationSeverity.ERROR,
    val error: String? = null,
    val instanceLocation: String = "",
    val keywordLocation: String = "",
    val absoluteKeywordLocation: String? = null,
    val metadata: ConfigValidationMetadata? = null,
    val details: List<ConfigValidationOutput> = emptyList()
)

sealed class ConfigValidationResult {
    abstract val version: RalraroConfigVersion?

    data class Valid(override val version: RalraroConfigVersion, val output: List<ConfigValidationOutput> = emptyList()) : ConfigValidationResult()
    data class Invalid(override val version: RalraroConfigVersion?, val output: List<ConfigValidationOutput>) : ConfigValidationResult()

    /** All findings, warnings of a valid config included. */
    fun validationIssues(): List<ConfigValidationOutput> = when (this) {
        is Valid -> output
        is Invalid -> output
    }
}

/**
 * Checks a config file: that it parses, has a known version, uses only the sections of its version, and
 * reads into the config model.
 */
class RalraroConfigValidator {
    fun validate(file: File): ConfigValidationResult = validate(file.readText(), file.toPath(), ConfigSchemaOutputFormat.LIST)

    @Suppress("UNUSED_PARAMETER")
    fun validate(content: String, path: Path, format: ConfigSchemaOutputFormat = ConfigSchemaOutputFormat.LIST): ConfigValidationResult {
        val mapper = if (path.toString().endsWith(".json", ignoreCase = true)) jsonConfigMapper else yamlConfigMapper
        val tree: JsonNode = try {
            mapper.readTree(content) ?: mapper.createObjectNode()
        } catch (e: Exception) {
            return ConfigValidationResult.Invalid(null, listOf(error("", "The config file could not be parsed: ${e.message}", "syntax")))
        }
        if (tree !is ObjectNode) {
            return ConfigValidationResult.Invalid(null, listOf(error("", "The config file must hold an object", "type")))
        }
        val outputs = mutableListOf<ConfigValidationOutput>()
        val versionNode = tree["version"]
        val version = versionOf(tree)
        if (versionNode != null) {
            val number = if (versionNode.isNumber) versionNode.asInt() else versionNode.asText().toIntOrNull()
            if (number == null || RalraroConfigVersion.getByValue(number) == null) {
                outputs += error("/version", "Unsupported config version: ${versionNode.asText()}. Supported versions are 1, 2 and 3", "enum")
            }
        }
        val allowed = allowedKeys.getValue(version)
        tree.fieldNames().asSequence().filter { it !in allowed }.forEach { key ->
            outputs += error("/$key", "Property '$key' is not allowed in a version ${version.value} config", "additionalProperties")
        }
        if (version == RalraroConfigVersion.VERSION_3) {
            outputs += checkReferences(tree, tree, "")
            if (outputs.isEmpty()) outputs += ProtocolChecks.check(tree, path.toAbsolutePath().parent?.toFile() ?: java.io.File("."))
        }
        if (outputs.none { it.severity == ConfigValidationSeverity.ERROR }) {
            try {
                configFromTree(tree, path.toAbsolutePath().parent?.toFile())
            } catch (e: Exception) {
                outputs += error("", "The config could not be read: ${e.message}", "type")
            }
        }
        return if (outputs.any { it.severity == ConfigValidationSeverity.ERROR }) ConfigValidationResult.Invalid(version, outputs)
        else ConfigValidationResult.Valid(version, outputs)
    }

    private fun checkReferences(root: JsonNode, node: JsonNode, location: String): List<ConfigValidationOutput> {
        val found = mutableListOf<ConfigValidationOutput>()
        if (node.isObject) {
            node["\$ref"]?.takeIf { it.isTextual }?.asText()?.let { ref ->
                if (ref.startsWith("#/") && ref.removePrefix("#/").split('/').fold(root as JsonNode?) { acc, part -> acc?.get(part) } == null) {
                    found += error("$location/\$ref", "Reference $ref does not point to anything in this file", "\$ref")
                }
            }
            node.fields().forEach { (key, value) -> found += checkReferences(root, value, "$location/$key") }
        } else if (node.isArray) {
            node.forEachIndexed { index, value -> found += checkReferences(root, value, "$location/$index") }
        }
        return found
    }

    private fun error(location: String, message: String, keyword: String) = ConfigValidationOutput(
        severity = ConfigValidationSeverity.ERROR,
        error = message,
        instanceLocation = location,
        keywordLocation = "#/$keyword",
        metadata = ConfigValidationMetadata(keyword = keyword)
    )

    private companion object {
        val common = setOf("version", "report", "examples", "test", "stub", "virtualService", "proxy", "attributeSelectionPattern",
            "matchBranch", "logging", "hooks", "auth", "pipeline", "environments", "repository", "security", "workflow",
            "allPatternsMandatory", "ignoreInlineExamples", "additionalExampleParamsFilePath", "defaultPatternValues", "disableTelemetry",
            "licensePath", "reportDirPath", "mcp", "studio")
        val allowedKeys = mapOf(
            RalraroConfigVersion.VERSION_1 to common + "sources",
            RalraroConfigVersion.VERSION_2 to common + "contracts",
            RalraroConfigVersion.VERSION_3 to setOf("version", "ralraro", "systemUnderTest", "dependencies", "components", "proxies", "mcp")
        )
    }
}
