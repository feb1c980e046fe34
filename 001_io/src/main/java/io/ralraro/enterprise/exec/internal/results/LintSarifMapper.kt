/*
 * Converts a lint result into SARIF shaped as a plain string-keyed map, and loads the lint spec
 * schema from the classpath with the same Kotlin-aware mapper.
 */
package io.ralraro.enterprise.exec.internal.results

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.github.detekt.sarif4k.SarifSerializer
import io.ralraro.linter.internal.location.LintReportWriter
import io.ralraro.linter.internal.model.LintResult

object LintSarifMapper {
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val mapType = mapper.typeFactory.constructMapType(
        Map::class.java,
        String::class.java,
        Any::class.java,
    )

    fun loadSchema(): Map<String, Any?> =
        requireNotNull(javaClass.getResourceAsStream("/mcp/results/lint-spec.schema.json")) {
            "Missing MCP lint spec JSON Schema resource"
        }.use { mapper.convertValue(mapper.readTree(it), mapType) }

    /**
     * Passes a one-entry sourceContents map from source to specId into the writer's format
     * options.
     */
    fun toSarifMap(result: LintResult, source: String, specId: String): Map<String, Any?> {
        val sarifSchema =
            LintReportWriter.toSarifSchema(result, LintReportWriter.FormatOptions(sourceContents = mapOf(source to specId)))
        // The SARIF model is serialized by sarif4k rather than Jackson, so it goes through JSON
        // text; reparsing that string yields nested maps and lists.
        val json = SarifSerializer.toJson(sarifSchema)
        return mapper.convertValue(mapper.readTree(json), mapType)
    }
}
