/*
 * Exposes an MCP tool that lints one OpenAPI specification with a built-in ruleset and returns the
 * findings as structured content, described by the schema from LintSarifMapper. A call is
 * validated first: specPath must be non-empty and the ruleset must be known. Then lintSpec
 * resolves the file, writes a temporary linter config holding a single profile named "mcp" built
 * by buildLintConfig, and runs the linter with that profile. Input problems and any exception
 * during linting come back as plain-text error results without structured content.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.server.McpSyncServerExchange
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.modelcontextprotocol.spec.McpSchema.CallToolResult
import io.modelcontextprotocol.spec.McpSchema.Tool
import io.ralraro.enterprise.exec.internal.results.LintSarifMapper
import io.ralraro.enterprise.exec.mcp.dto.LintOpenApiSpecArgs
import io.ralraro.linter.api.LintRequest
import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.model.Profile
import io.ralraro.linter.internal.model.ProfileRules
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.Invocation
import java.nio.file.Files
import java.nio.file.Path

class LintOpenApiSpecTool {
    private val objectMapper = ObjectMapper()
    /**
     * These are the allowed ruleset names, and the same set feeds both the schema enum and the
     * request check. setOf keeps insertion order, so both list the names from starter through
     * complete.
     */
    private val rulesets = setOf("starter", "lenient", "recommended", "strict", "complete")

    fun createToolSpecification(): SyncToolSpecification {
        // The ruleset property is the plain string property map with an added "enum" entry, so
        // clients see the allowed names, and outputSchema declares the shape of a successful
        // result.
        val tool =
            Tool
                .builder()
                .name("lint_openapi_spec")
                .description("Lint one OpenAPI specification with a built-in Ralraro ruleset. Defaults to lenient; no linter config file required.")
                .inputSchema(
                    toolSchema(
                        mapOf(
                            "specPath" to stringProperty("Path to an OpenAPI specification visible to the MCP server process."),
                            "ruleset" to
                                (stringProperty("Built-in ruleset. Defaults to lenient.") + ("enum" to rulesets.toList())),
                            "excludeRules" to
                                mapOf(
                                    "type" to "array",
                                    "description" to "Optional rule IDs to exclude from linting.",
                                    "items" to mapOf("type" to "string"),
                                ),
                        ),
                        required = listOf("specPath"),
                    ),
                ).outputSchema(LintSarifMapper.loadSchema())
                .build()

        return SyncToolSpecification
            .builder()
            .tool(tool)
            .callHandler { exchange, request -> handleLintCall(exchange, request) }
            .build()
    }

    private fun handleLintCall(exchange: McpSyncServerExchange?, request: CallToolRequest): CallToolResult = handleLintRequest(request)

    private fun handleLintRequest(request: CallToolRequest): CallToolResult {
        // Missing arguments become an empty map, so conversion still yields an args object and the
        // missing specPath is reported by the check below.
        val args = objectMapper.convertValue(request.arguments() ?: emptyMap<String, Any?>(), LintOpenApiSpecArgs::class.java)
        val specPath = args.specPath?.takeIf(String::isNotBlank) ?: return errorResult("specPath must be a non-empty string.")
        // The ruleset is checked before any file access; for example "moderate" is rejected with a
        // message listing the five accepted names.
        if (args.effectiveRuleset !in rulesets) {
            return errorResult("Unknown ruleset '${args.effectiveRuleset}'. Choose one of: ${rulesets.joinToString()}.")
        }
        val result =
            try {
                lintSpec(specPath, args.effectiveRuleset, args.effectiveExcludeRules)
            } catch (ex: Exception) {
                // Any exception from lintSpec, including the require failures and path-resolution
                // errors, is turned into an error result carrying its message.
                return errorResult(ex.message ?: "Specification could not be linted.")
            }
        // A success returns the mapped findings both as JSON text and as structured content, with
        // isError left unset.
        return CallToolResult
            .builder()
            .addTextContent(objectMapper.writeValueAsString(result))
            .structuredContent(result)
            .build()
    }

    private fun lintSpec(specPath: String, ruleset: String, excludeRules: List<String>): Map<String, Any?> {
        // toRealPath resolves the path against the working directory, follows symbolic links, and
        // throws when the file does not exist, so a missing file fails here before the require
        // checks.
        val absolutePath = Path.of(specPath).toRealPath()
        require(Files.isRegularFile(absolutePath)) { "specPath must identify a regular file." }
        require(Files.isReadable(absolutePath)) { "Specification file is not readable." }
        // The linter loads its rules from a config file, so a temporary one is written for this run.
        val tempConfig = Files.createTempFile("ralraro-linter-", ".yaml")
        try {
            Files.writeString(tempConfig, buildLintConfig(ruleset, excludeRules).toYaml())
            // The spec's own directory is passed alongside the temporary config, not the directory
            // of the temporary file.
            val lintConfig = RalraroLinter.loadConfig(tempConfig, absolutePath.parent, ConfigOrigin.LOCAL, Invocation.CLI)
            val content = Files.readString(absolutePath)
            // The profile name "mcp" must match the key used for the profile in buildLintConfig.
            val result = RalraroLinter.openapiLintResult(LintRequest(content, absolutePath.toString(), profile = "mcp"), lintConfig)
            return LintSarifMapper.toSarifMap(result, absolutePath.toString(), content)
        } finally {
            // Deleting in finally removes the temporary config even when loading or linting
            // throws.
            Files.deleteIfExists(tempConfig)
        }
    }

    /**
     * Error results carry only a text message and no structured content.
     */
    private fun errorResult(message: String): CallToolResult = CallToolResult.builder().addTextContent(message).isError(true).build()

    /**
     * Builds a config with one profile that extends the chosen ruleset and excludes the given rule
     * IDs with duplicates removed; for example [r1, r1, r2] becomes [r1, r2].
     */
    private fun buildLintConfig(ruleset: String, excludeRules: List<String>): LintConfig {
        val profile =
            Profile(
                rules =
                    ProfileRules(
                        extends = listOf(ruleset),
                        exclude = excludeRules.distinct(),
                    ),
            )

        return LintConfig(
            profiles = mapOf("mcp" to profile),
        )
    }
}
