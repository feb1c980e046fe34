/*
 * Produces the results of the validate_config operation and turns them into plain maps, and it
 * loads the matching JSON Schema from the classpath. fromValidation maps each
 * ConfigValidationResult variant to VALID or INVALID, errorResult covers failures that produce no
 * validation result, and validResult serves both direct calls and the Valid branch. All three fill
 * in contract version "1" and the operation name. One Kotlin-aware Jackson mapper does both the
 * result conversion and the schema parsing.
 */
package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDiagnostic
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationStatus

internal object McpValidationResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val mapType = objectMapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    /**
     * convertValue serializes the result through Jackson, so nested objects such as diagnostics
     * come back as maps and lists.
     */
    fun toMap(result: McpConfigValidationResult): Map<String, Any?> {
        return objectMapper.convertValue(result, mapType)
    }

    /**
     * A missing resource makes requireNotNull throw IllegalArgumentException, and use closes the
     * stream on every path.
     */
    fun loadValidationSchema(): Map<String, Any> {
        val resource = requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-validation.schema.json")) {
            "Missing MCP config validation JSON Schema resource"
        }
        return resource.use { inputStream ->
            objectMapper.convertValue(objectMapper.readTree(inputStream), mapType)
        }
    }

    /**
     * A valid result always has an empty diagnostics list.
     */
    fun validResult(specPath: String, version: Int): McpConfigValidationResult {
        return McpConfigValidationResult(
            contractVersion = "1",
            operation = "validate_config",
            status = McpConfigValidationStatus.VALID,
            configPath = specPath,
            configVersion = version,
            diagnostics = emptyList(),
        )
    }

    /**
     * The when covers Valid and Invalid and needs no else branch. Invalid keeps a version that may
     * be null and converts each output entry with McpConfigDiagnostic::from, one diagnostic per
     * entry.
     */
    fun fromValidation(specPath: String, result: ConfigValidationResult): McpConfigValidationResult {
        return when (result) {
            is ConfigValidationResult.Valid -> validResult(specPath, result.version.value)
            is ConfigValidationResult.Invalid -> McpConfigValidationResult(
                contractVersion = "1",
                operation = "validate_config",
                status = McpConfigValidationStatus.INVALID,
                configPath = specPath,
                configVersion = result.version?.value,
                diagnostics = result.output.map(McpConfigDiagnostic::from),
            )
        }
    }

    /**
     * configVersion is null, and the message goes into one diagnostic built with the literal
     * "error", the message, two empty strings, two nulls and an empty list.
     */
    fun errorResult(specPath: String, message: String): McpConfigValidationResult {
        return McpConfigValidationResult(
            contractVersion = "1",
            operation = "validate_config",
            status = McpConfigValidationStatus.ERROR,
            configPath = specPath,
            configVersion = null,
            diagnostics = listOf(McpConfigDiagnostic("error", message, "", "", null, null, emptyList())),
        )
    }
}
