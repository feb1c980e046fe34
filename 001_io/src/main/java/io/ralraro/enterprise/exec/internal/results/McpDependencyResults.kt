/*
 * Builds the result objects for the add_dependency_to_config operation and loads the JSON Schema
 * that describes them from the classpath. A success result carries the canonical config path,
 * config version 3 and validation status valid. An error result keeps the caller's path as given,
 * has no config version, and wraps the error as the only diagnostic. The shared Jackson mapper,
 * with the Kotlin module, turns the schema tree into a plain string-keyed map.
 */
package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyStatus
import java.io.File

internal object McpDependencyResults {
    val objectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    val mapType = objectMapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    fun loadDependencySchema(): Map<String, Any> {
        // The leading slash makes the lookup absolute on the classpath; if the resource is
        // missing, requireNotNull throws IllegalArgumentException with this message.
        val resource = requireNotNull(javaClass.getResourceAsStream("/mcp/results/config-dependency.schema.json")) {
            "Missing MCP config dependency JSON Schema resource"
        }
        // use closes the stream even when reading or conversion throws.
        return resource.use { inputStream ->
            objectMapper.convertValue(objectMapper.readTree(inputStream), mapType)
        }
    }

    /**
     * added selects ADDED or UNCHANGED, source and version become the identities before and after,
     * and messages become warnings; canonicalPath resolves ".." segments and can throw
     * IOException.
     */
    fun successResult(
        file: File,
        source: String,
        version: String,
        added: Boolean,
        messages: List<String>,
    ): McpConfigDependencyResult {
        return McpConfigDependencyResult(
            contractVersion = "1",
            operation = "add_dependency_to_config",
            status = if (added) McpConfigDependencyStatus.ADDED else McpConfigDependencyStatus.UNCHANGED,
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
    ): McpConfigDependencyResult {
        // The error string becomes a one-element diagnostics list, and warnings default to empty.
        return McpConfigDependencyResult(
            contractVersion = "1",
            operation = "add_dependency_to_config",
            status = McpConfigDependencyStatus.ERROR,
            configPath = path,
            configIdentityBefore = source,
            configIdentity = version,
            configVersion = null,
            validationStatus = "not_validated",
            warnings = messages,
            diagnostics = listOf(error),
        )
    }
}
