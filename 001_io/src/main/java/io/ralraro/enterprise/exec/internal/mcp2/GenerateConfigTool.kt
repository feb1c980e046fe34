/*
 * Handles the MCP `generate_config` tool: it checks the raw request arguments, runs the picocli
 * config generator, and reports the outcome as structured content. The request map is deserialized
 * into `McpGenerateConfigArgs`, validated, and then guarded by a SHA-256 compare-and-swap on the
 * output file. That check runs once before generation, once inside the generator's
 * `beforeAtomicReplace` callback, and once after the command returns. Standard streams are
 * captured during the run, so a non-zero exit can report stderr and every run can return stdout
 * lines that start with `WARNING:`. Each failure path is turned into an error result rather than
 * thrown.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import application.mcp.server.tools.captureStandardStreams

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.GenerateConfigCommand
import io.ralraro.enterprise.exec.internal.results.McpGenerationResults
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigGenerationStatus

import java.io.File

import kotlin.text.Regex

import picocli.CommandLine

/**
 * Has no mutable state beyond one mapper, so one instance can serve repeated calls; each call
 * keeps its own identity variables locally.
 */
class GenerateConfigTool {
    /**
     * The Kotlin module lets `convertValue` build the Kotlin argument class through its
     * constructor, including nullable and defaulted parameters.
     */
    private val objectMapper = ObjectMapper().registerKotlinModule()

    /**
     * `expectedConfigIdentity` is listed as required but typed as string-or-null, so callers must
     * send the key even when the output must not exist yet.
     */
    fun toolSpecification(): McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification.builder()
            .tool(
                McpSchema.Tool.builder()
                    .name("generate_config")
                    .description(
                        "Generate and validate a Ralraro v3 config using the current generator. " +
                            "Supports OpenAPI system-under-test specs and OpenAPI or Kafka AsyncAPI dependencies."
                    )
                    .inputSchema(
                        toolSchema(
                            mapOf(
                                "configPath" to stringProperty(
                                    "Output path for the generated Ralraro config. " +
                                        "Relative paths use the MCP server working directory."
                                ),
                                "expectedConfigIdentity" to mapOf(
                                    "type" to listOf("string", "null"),
                                    "pattern" to "^[a-f0-9]{64}$",
                                    "description" to "Expected current output config SHA-256, or null when output must not exist. Fails without writing if it differs."
                                ),
                                "systemUnderTest" to mapOf(
                                    "type" to "object",
                                    "properties" to mapOf(
                                        "specificationPath" to stringProperty(
                                            "Readable local OpenAPI specification; relative paths use the output config's directory."
                                        ),
                                        "baseUrl" to stringProperty("Base URL for the system under test.")
                                    ),
                                    "required" to listOf("specificationPath", "baseUrl"),
                                    "additionalProperties" to false
                                ),
                                "dependencies" to mapOf(
                                    "type" to "array",
                                    "description" to "Optional named OpenAPI or Kafka AsyncAPI dependencies supported by the current generator.",
                                    "items" to mapOf(
                                        "type" to "object",
                                        "properties" to mapOf(
                                            "name" to stringProperty(
                                                "Stable service name; letters, digits, '_' or '-', starting with a letter."
                                            ),
                                            "specificationPath" to stringProperty(
                                                "Readable local OpenAPI or Kafka AsyncAPI file; relative paths use the output config's directory."
                                            ),
                                            "baseUrl" to stringProperty(
                                                "Optional base URL for an OpenAPI dependency."
                                            )
                                        ),
                                        "required" to listOf("name", "specificationPath"),
                                        "additionalProperties" to false
                                    )
                                ),
                                "dependencyHost" to stringProperty("Optional host for OpenAPI dependency mocks."),
                                "dependencyPort" to mapOf(
                                    "type" to "integer",
                                    "minimum" to 1,
                                    "maximum" to 65535,
                                    "description" to "Optional port for OpenAPI dependency mocks."
                                ),
                                "overwrite" to mapOf(
                                    "type" to "boolean",
                                    "description" to "Replace configPath when it already exists. Defaults to false."
                                )
                            ),
                            listOf("configPath", "systemUnderTest", "expectedConfigIdentity")
                        )
                    )
                    .outputSchema(McpGenerationResults.loadGenerationSchema())
                    .build()
            )
            .callHandler { _, request ->
                handleCall(request)
            }
            .build()

    /**
     * A request with no arguments is treated as an empty map, so it fails the first `require`
     * instead of throwing a null error.
     */
    private fun handleCall(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        val arguments = request.arguments() ?: emptyMap<String, Any?>()
        val result = try {
            // A missing key and an explicit null both deserialize to null, so this key check is
            // the only thing that enforces "pass null deliberately".
            require(arguments.containsKey("expectedConfigIdentity")) {
                "expectedConfigIdentity is required; pass null when the output must not exist."
            }
            // The order matters: deserialize, then `validate` (which throws on bad input), then
            // generate. `generateConfig` never sees unvalidated arguments.
            objectMapper.convertValue(arguments, McpGenerateConfigArgs::class.java).also(::validate).let(::generateConfig)
        } catch (exception: Exception) {
            // The raw `configPath` is echoed back if it is a string; otherwise an empty path is
            // reported, because the typed arguments may never have been built.
            McpGenerationResults.errorResult(arguments["configPath"] as? String ?: "", errorMessage(exception))
        }
        // The same map is sent both as JSON text and as structured content, and only an `ERROR`
        // status sets the `isError` flag.
        val structuredContent = result.toStructuredContent()
        return McpSchema.CallToolResult.builder()
            .addTextContent(McpGenerationResults.objectMapper.writeValueAsString(structuredContent))
            .structuredContent(structuredContent)
            .isError(result.status == McpConfigGenerationStatus.ERROR)
            .build()
    }

    private fun generateConfig(arguments: McpGenerateConfigArgs): McpConfigGenerationResult {
        // The canonical absolute path is used for hashing, for `--output` and as the base for
        // resolving relative spec paths, so all three agree on one file.
        val output = File(arguments.configPath).absoluteFile.canonicalFile
        // Null means no regular file is there, whether missing or a directory. This matches an
        // `expectedConfigIdentity` of null.
        val identityBefore = output.takeIf(File::isFile)?.let { ConfigFileIdentity.sha256(it) }
        // For example, if the caller expects null but a config already exists, the two values
        // differ and the tool returns before the generator runs.
        if (identityBefore != arguments.expectedConfigIdentity) {
            return McpGenerationResults.errorResult(
                output.path,
                "Config identity changed before generation; config was not written.",
                identityBefore
            )
        }
        // Set only by the callback, so it stays null if the generator fails or exits before
        // reaching the replace step.
        var identityAfterGeneration: String? = null

        val (exitCode, stdout, stderr) = captureStandardStreams {
            // The callback re-hashes the target just before replacement and throws if the target
            // changed since the first check. If it did not, it records the generated file's
            // digest, which is later compared with the file actually on disk.
            CommandLine(GenerateConfigCommand(beforeAtomicReplace = { target, generatedFile ->
                // Refuse to write when the target changed since the request was checked.
                val currentIdentity = target.takeIf(File::isFile)?.let { ConfigFileIdentity.sha256(it) }
                require(currentIdentity == arguments.expectedConfigIdentity) {
                    "Config identity changed after generation was prepared; config was not written."
                }
                identityAfterGeneration = ConfigFileIdentity.sha256(generatedFile)
            })).execute(*buildArguments(output, arguments).toTypedArray())
        }
        // Re-read from disk after the command finishes, so the reported identity reflects what
        // ended up at the output path.
        val identityAfter = output.takeIf(File::isFile)?.let { ConfigFileIdentity.sha256(it) }
        // A non-zero exit takes priority and uses trimmed stderr, or a fallback message if stderr
        // is blank. An exit of 0 still fails when the callback never recorded a digest or the
        // on-disk digest differs from it.
        val error = when {
            exitCode != 0 -> stderr.trim()
                .ifBlank { "Configuration generation failed." }

            identityAfterGeneration == null || identityAfter != identityAfterGeneration ->
                "Config identity changed after generation; generated output could not be confirmed."

            else -> null
        }
        if (error != null) {
            // The error result carries both digests and the warning lines, so the caller can see
            // what the file looks like now even though generation is reported as failed.
            return McpGenerationResults.errorResult(
                output.path,
                error,
                identityBefore,
                identityAfter,
                stdout.lineSequence().filter { it.startsWith("WARNING:") }.toList()
            )
        }

        // `identityAfterGeneration` is non-null here because the `when` reaches `else` only after
        // confirming it equals the on-disk digest.
        return McpGenerationResults.successResult(
            output,
            identityBefore,
            requireNotNull(identityAfterGeneration),
            stdout.lineSequence().filter { it.startsWith("WARNING:") }.toList()
        )
    }

    /**
     * The flags for each dependency are emitted as a consecutive group of name, specification and
     * optional base URL, in list order.
     */
    private fun buildArguments(
        output: File,
        arguments: McpGenerateConfigArgs
    ): List<String> {
        val result = mutableListOf<String>()
        // Relative specification paths resolve against the output config's directory, not the
        // server's working directory.
        val baseDirectory = output.parentFile!!

        result += "--system-under-test=${
            resolvePath(
                baseDirectory,
                arguments.systemUnderTest.specificationPath
            )
        }"
        result += "--system-under-test-url=${arguments.systemUnderTest.baseUrl}"
        arguments.dependencies.forEach { dependency ->
            result += "--dependency-name=${dependency.name}"
            result += "--dependency-specification=${
                resolvePath(
                    baseDirectory,
                    dependency.specificationPath
                )
            }"
            // Omitted entirely when absent, so the generator applies its own handling for a
            // dependency with no base URL.
            dependency.baseUrl?.let { result += "--dependency-base-url=$it" }
        }
        arguments.dependencyHost?.let { result += "--dependency-host=$it" }
        arguments.dependencyPort?.let { result += "--dependency-port=$it" }
        result += "--output=${output.path}"
        // Without this flag, an existing output file is left for `GenerateConfigCommand` to handle
        // under its own default.
        if (arguments.overwrite) {
            result += "--overwrite"
        }
        return result
    }

    /**
     * Re-checks on the deserialized object what the input schema describes. Every failure is an
     * `IllegalArgumentException`, whose message `errorMessage` returns unchanged.
     */
    private fun validate(arguments: McpGenerateConfigArgs) {
        require(arguments.configPath.isNotBlank()) { "configPath must be a non-empty output path." }
        require(arguments.systemUnderTest.specificationPath.isNotBlank()) {
            "systemUnderTest.specificationPath must be non-empty."
        }
        require(arguments.systemUnderTest.baseUrl.isNotBlank()) {
            "systemUnderTest.baseUrl must be non-empty."
        }
        require(arguments.dependencies.all { it.name.isNotBlank() && it.specificationPath.isNotBlank() }) {
            "Each dependency requires a non-empty name and specificationPath."
        }
        require(arguments.dependencies.all { it.baseUrl == null || it.baseUrl.isNotBlank() }) {
            "Dependency baseUrl must be non-empty when provided."
        }
        // Null gives `null != false`, which passes. A blank host gives `false`, which fails.
        require(arguments.dependencyHost?.isNotBlank() != false) {
            "dependencyHost must be non-empty when provided."
        }
        // For example, a port of 0 gives `false` and fails, while an absent port gives null and
        // passes.
        require(arguments.dependencyPort?.let { it in 1..65535 } != false) {
            "dependencyPort must be between 1 and 65535."
        }
        // `matches` must cover the whole string, so it acts like the anchored schema pattern and
        // rejects uppercase hex and any other length.
        require(arguments.expectedConfigIdentity?.matches(Regex("[a-f0-9]{64}")) != false) {
            "expectedConfigIdentity must be null or a SHA-256 hex digest."
        }
    }

    /**
     * For example, base `/work/out` with `specs/a.yaml` gives `/work/out/specs/a.yaml`.
     * Canonicalization also collapses segments such as `..`.
     */
    private fun resolvePath(baseDirectory: File, value: String): String {
        val path = File(value)
        return (if (path.isAbsolute) path else File(baseDirectory, value)).canonicalPath
    }

    /**
     * Only `IllegalArgumentException` messages reach the caller; this includes the `require`
     * failures and the mapping errors that Jackson's `convertValue` raises. Any other exception
     * gets a generic message.
     */
    private fun errorMessage(exception: Exception): String =
        when (exception) {
            is IllegalArgumentException -> exception.message ?: "Invalid generate_config arguments."
            else -> "Could not generate config from the supplied arguments."
        }
}
