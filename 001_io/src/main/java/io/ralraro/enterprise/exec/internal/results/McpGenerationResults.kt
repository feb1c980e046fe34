/*
 * Builds the result objects for the generate_config operation and loads the JSON Schema that
 * describes them from the classpath. A success result always has status CREATED, the canonical
 * config path, config version 3 and validation status valid. An error result keeps the caller's
 * path, has no config version, reports validation as not_run, and holds the error as its only
 * diagnostic. The schema is parsed into a tree and converted to a string-keyed map by the shared
 * Kotlin-aware mapper.
 */
package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationStatus
import java.io.File

internal object McpGenerationResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    val mapType = objectMapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    fun loadGenerationSchema(): Map<String, Any> {
        // If the resource is absent, requireNotNull throws IllegalArgumentException with this
        // message.
        val resource = requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-generation.schema.json")) {
            "Missing MCP config generation JSON Schema resource"
        }
        // use closes the stream whether or not parsing succeeds.
        return resource.use { inputStream ->
            objectMapper.convertValue(objectMapper.readTree(inputStream), mapType)
        }
    }

    /**
     * source may be null, so a success result can lack a prior identity; canonicalPath can throw
     * IOException.
     */
    fun successResult(
        file: File,
        source: String?,
        version: String,
        messages: List<String>,
    ): McpConfigGenerationResult {
        return McpConfigGenerationResult(
            contractVersion = "1",
            operation = "generate_config",
            status = McpConfigGenerationStatus.CREATED,
            configPath = file.canonicalPath,
            configIdentityBefore = source,
            configIdentity = version,
            configVersion = 3,
            validationStatus = "valid",
            warnings = messages,
            diagnostics = emptyList(),
        )
    }

    // version falls back to the source when it is not given
    fun errorResult(
        path: String,
        error: String,
        source: String? = null,
        version: String? = source,
        messages: List<String> = emptyList(),
    ): McpConfigGenerationResult {
        // Only the single error goes into diagnostics; messages are passed through as warnings.
        return McpConfigGenerationResult(
            contractVersion = "1",
            operation = "generate_config",
            status = McpConfigGenerationStatus.ERROR,
            configPath = path,
            configIdentityBefore = source,
            configIdentity = version,
            configVersion = null,
            validationStatus = "not_run",
            warnings = messages,
            diagnostics = listOf(error),
        )
    }
}
