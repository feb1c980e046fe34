package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDiagnostic
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigValidationStatus

/**
 * Builds validate_config results. Every result carries schemaVersion "1".
 */
internal object McpValidationResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val mapType = objectMapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    /**
     * Keys follow objectMapper's serialization of the result's properties.
     */
    fun toMap(result: McpConfigValidationResult): Map<String, Any?> {
        return objectMapper.convertValue(result, mapType)
    }

    fun loadValidationSchema(): Map<String, Any> {
        val resource = requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-validation.schema.json")) {
            "Missing MCP config validation JSON Schema resource"
        }
        // use closes the stream even if parsing throws.
        return resource.use { inputStream ->
            objectMapper.convertValue(objectMapper.readTree(inputStream), mapType)
        }
    }

    fun validResult(specPath: String, version: Int): McpConfigValidationResult {
        return McpConfigValidationResult(
            schemaVersion = "1",
            toolName = "validate_config",
            status = McpConfigValidationStatus.VALID,
            specPath = specPath,
            version = version,
            errors = emptyList(),
        )
    }

    fun fromValidation(specPath: String, result: ConfigValidationResult): McpConfigValidationResult {
        // Invalid may carry no version, in which case version is null. Each entry of result.output
        // becomes one error diagnostic.
        return when (result) {
            is ConfigValidationResult.Valid -> validResult(specPath, result.version.value)
            is ConfigValidationResult.Invalid -> McpConfigValidationResult(
                schemaVersion = "1",
                toolName = "validate_config",
                status = McpConfigValidationStatus.INVALID,
                specPath = specPath,
                version = result.version?.value,
                errors = result.output.map(McpConfigDiagnostic::from),
            )
        }
    }

    fun errorResult(specPath: String, message: String): McpConfigValidationResult {
        // The status is ERROR with no version. The message becomes the only diagnostic, built with
        // severity-like "error" and empty or null values for the remaining fields.
        return McpConfigValidationResult(
            schemaVersion = "1",
            toolName = "validate_config",
            status = McpConfigValidationStatus.ERROR,
            specPath = specPath,
            version = null,
            errors = listOf(McpConfigDiagnostic("error", message, "", "", null, null, emptyList())),
        )
    }
}
