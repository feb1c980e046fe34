/*
 * Builds and serializes results of the validate_all_examples operation. All three builders stamp
 * contract version 1 and the same operation name. buildValidateAllResult derives one overall
 * status from per-target statuses and adds no diagnostics. invalidResult and errorResult carry
 * diagnostics but no targets. toMap and loadSchema share one Kotlin-aware Jackson mapper that
 * converts through a string-keyed map type.
 */
package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationResult
import io.ralraro.enterprise.exec.mcp.dto.McpExampleValidationTarget

object ExampleValidationResults {
    private const val schemaVersion = "1"
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val mapType = mapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    /**
     * These status strings are compared against each target's status and written into results, so
     * target statuses must use exactly these spellings to be ranked.
     */
    const val STATUS_VALID = "valid"
    const val STATUS_INVALID = "invalid"
    const val STATUS_ERROR = "error"
    const val STATUS_UNSUPPORTED = "unsupported"

    fun getMapper(): ObjectMapper = mapper

    /**
     * A missing schema resource fails fast through requireNotNull; use closes the stream after the
     * tree has been read and converted.
     */
    fun loadSchema(): Map<String, Any?> =
        requireNotNull(javaClass.getResourceAsStream("/mcp/results/example-validation.schema.json")) {
            "Missing MCP example validation JSON Schema resource"
        }.use { mapper.convertValue(mapper.readTree(it), mapType) }

    fun toMap(result: McpExampleValidationResult): Map<String, Any?> = mapper.convertValue(result, mapType)

    fun buildValidateAllResult(source: String, targets: List<McpExampleValidationTarget>): McpExampleValidationResult {
        // Overall status: error wins over unsupported, which wins over invalid
        val status = when {
            // With target statuses [valid, invalid, unsupported], the second branch matches first
            // and the result is unsupported; an empty target list falls through to valid.
            targets.any { it.status == STATUS_ERROR } -> STATUS_ERROR
            targets.any { it.status == STATUS_UNSUPPORTED } -> STATUS_UNSUPPORTED
            targets.any { it.status == STATUS_INVALID } -> STATUS_INVALID
            else -> STATUS_VALID
        }

        return McpExampleValidationResult(
            contractVersion = schemaVersion,
            operation = "validate_all_examples",
            status = status,
            configPath = source,
            targets = targets,
            diagnostics = emptyList(),
        )
    }

    /**
     * Used when validation yields no per-target results; the given errors become the diagnostics,
     * and the status is fixed to invalid.
     */
    fun invalidResult(source: String, errors: List<String>): McpExampleValidationResult {
        return McpExampleValidationResult(
            contractVersion = schemaVersion,
            operation = "validate_all_examples",
            status = STATUS_INVALID,
            configPath = source,
            targets = emptyList(),
            diagnostics = errors,
        )
    }

    /**
     * The single message becomes a one-element diagnostics list with status error and no targets.
     */
    fun errorResult(source: String, message: String): McpExampleValidationResult {
        return McpExampleValidationResult(
            contractVersion = schemaVersion,
            operation = "validate_all_examples",
            status = STATUS_ERROR,
            configPath = source,
            targets = emptyList(),
            diagnostics = listOf(message),
        )
    }
}
