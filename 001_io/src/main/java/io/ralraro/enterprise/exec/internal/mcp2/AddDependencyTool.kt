/*
 * Adds one dependency to an existing config file through an MCP tool, and only writes if the
 * caller proves it saw the current file contents. A raw argument map is converted into
 * McpAddDependencyToConfigArgs and validated. The config and spec paths are resolved to canonical
 * files, and the config's SHA-256 is compared with the caller's expected identity.
 * RalraroConfigEditor then does the write, and the file is re-hashed to confirm that the identity
 * it returned is still on disk. Every outcome, including thrown exceptions, becomes a
 * McpConfigDependencyResult sent back as both JSON text and structured content.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.modelcontextprotocol.server.McpServerFeatures
import io.modelcontextprotocol.spec.McpSchema
import io.ralraro.enterprise.exec.internal.config.ConfigFileIdentity
import io.ralraro.enterprise.exec.internal.config.DependencyInput
import io.ralraro.enterprise.exec.internal.config.SpecificationProtocol
import io.ralraro.enterprise.exec.internal.config.RalraroConfigEditor
import io.ralraro.enterprise.exec.internal.config.requireDependencyName
import io.ralraro.enterprise.exec.internal.config.validateDependencyBaseUrl
import io.ralraro.enterprise.exec.internal.results.McpDependencyResults
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyResult
import io.ralraro.enterprise.exec.mcp.dto.McpConfigDependencyStatus
import java.io.File

/**
 * MCP tool that adds one dependency to a Ralraro config, guarded by the caller's SHA-256 of the
 * current config bytes.
 */
internal class AddDependencyTool {
    /**
     * Used only to convert the untyped argument map into McpAddDependencyToConfigArgs; the Kotlin
     * module lets Jackson build the Kotlin class from that map.
     */
    private val mapper = ObjectMapper().registerKotlinModule()

    /**
     * Four arguments are required in the input schema; baseUrl is the only optional one. The
     * handler ignores the exchange and passes only the request to executeTool.
     */
    fun addDependencyToolSpec(): McpServerFeatures.SyncToolSpecification =
        McpServerFeatures.SyncToolSpecification
            .builder()
            .tool(
                McpSchema.Tool
                    .builder()
                    .name("add_dependency_to_config")
                    .description(
                        "Add one named OpenAPI or Kafka AsyncAPI dependency to an existing Ralraro v3 config. " +
                            "Repeating the same dependency is idempotent; conflicting names or specs fail without changing the config.",
                    ).inputSchema(
                        toolSchema(
                            properties =
                                mapOf(
                                    "configPath" to
                                        stringProperty(
                                            "Path to an existing Ralraro v3 config visible to the MCP server. " +
                                                "Relative paths use the server working directory.",
                                        ),
                                    "name" to
                                        stringProperty(
                                            "Stable dependency service name; letters, digits, '_' or '-', starting with a letter.",
                                        ),
                                    "specificationPath" to
                                        stringProperty(
                                            "Readable local OpenAPI or Kafka AsyncAPI spec. Relative paths use the config's parent directory.",
                                        ),
                                    "expectedConfigIdentity" to
                                        stringProperty(
                                            "SHA-256 of current config bytes. Operation fails without writing if it differs.",
                                        ),
                                    "baseUrl" to
                                        stringProperty(
                                            "Optional OpenAPI dependency base URL.",
                                        ),
                                ),
                            required =
                                listOf(
                                    "configPath",
                                    "name",
                                    "specificationPath",
                                    "expectedConfigIdentity",
                                ),
                        ),
                    ).outputSchema(McpDependencyResults.loadDependencySchema())
                    .build(),
            ).callHandler { _, request -> executeTool(request) }
            .build()

    /**
     * Never lets an exception escape. Argument or validation failures become error results, so the
     * MCP client always gets a well-formed result whose isError flag follows the result status.
     */
    private fun executeTool(request: McpSchema.CallToolRequest): McpSchema.CallToolResult {
        val args = request.arguments().orEmpty()

        val result =
            try {
                // Checked before conversion, so a missing identity is reported with this explicit
                // message rather than whatever the conversion raises.
                require(args.containsKey("expectedConfigIdentity")) {
                    "expectedConfigIdentity is required; pass the current config SHA-256."
                }

                val typedArgs =
                    mapper.convertValue(
                        args,
                        McpAddDependencyToConfigArgs::class.java
                    )

                addDependency(typedArgs)
            } catch (error: Exception) {
                // Only IllegalArgumentException messages, which come from require checks with
                // their own wording, reach the caller. Any other exception type is replaced by a
                // generic message.
                val safeMessage =
                    if (error is IllegalArgumentException) {
                        error.message ?: "Invalid add_dependency_to_config arguments."
                    } else {
                        "Could not add dependency from the supplied arguments."
                    }

                // If configPath is absent or not a string, the error result carries an empty path.
                McpDependencyResults.errorResult(
                    path = args["configPath"] as? String ?: "",
                    error = safeMessage,
                )
            }

        // The same structured map is used twice: serialized as the text content and attached as
        // structured content, so both views agree.
        val structuredContent = result.toStructuredContent()

        return McpSchema.CallToolResult
            .builder()
            .addTextContent(McpDependencyResults.objectMapper.writeValueAsString(structuredContent))
            .structuredContent(structuredContent)
            .isError(result.status == McpConfigDependencyStatus.ERROR)
            .build()
    }

    /**
     * Runs the checks in order: argument validation, path resolution, existence, identity match,
     * then the write. Each early return leaves the config untouched.
     */
    private fun addDependency(args: McpAddDependencyToConfigArgs): McpConfigDependencyResult {
        validateArguments(args)

        // Canonicalizing resolves a relative path against the working directory and removes "."
        // and ".." segments. All reported paths and hashes therefore refer to the same real file.
        val configFile = File(args.configPath).absoluteFile.canonicalFile

        // A relative spec path resolves against the config's directory. For example, config
        // /repo/ralraro.yaml with specificationPath api/orders.yaml gives /repo/api/orders.yaml.
        val specificationSourceFile =
            File(args.specificationPath)
                .let { file ->
                    if (file.isAbsolute) {
                        file
                    } else {
                        File(
                            configFile.parentFile,
                            args.specificationPath
                        )
                    }
                }.canonicalFile

        // Hashes only when the path is a regular file. A missing path or a directory returns an
        // error before anything is read.
        val beforeIdentity =
            configFile
                .takeIf(File::isFile)
                ?.let(ConfigFileIdentity::sha256)
                ?: return McpDependencyResults.errorResult(
                    path = configFile.path,
                    error = "Config file does not exist.",
                )

        // Exact string comparison: validateArguments only accepts 64 lowercase hex characters, so
        // the caller's digest must be in that form to ever match.
        if (beforeIdentity != args.expectedConfigIdentity) {
            return McpDependencyResults.errorResult(
                path = configFile.path,
                error = "Config identity changed before dependency update; config was not written.",
                source = beforeIdentity,
            )
        }

        return try {
            val afterIdentity =
                addDependency(
                    args = args,
                    specFile = specificationSourceFile,
                    configFile = configFile,
                )

            // added is derived from whether the bytes changed. If the editor leaves the file
            // unchanged, after equals before and added is false; otherwise added is true.
            McpDependencyResults.successResult(
                file = configFile,
                source = beforeIdentity,
                version = afterIdentity,
                added = beforeIdentity != afterIdentity,
                messages = emptyList(),
            )
        } catch (error: Exception) {
            // Reports the file's hash at failure time as version, so the caller can compare it
            // with source and see whether the file changed. If the file no longer exists, version
            // is null.
            McpDependencyResults.errorResult(
                path = configFile.path,
                error = error.message ?: "Dependency addition failed.",
                source = beforeIdentity,
                version =
                    if (configFile.isFile) {
                        ConfigFileIdentity.sha256(configFile)
                    } else {
                        null
                    },
            )
        }
    }

    /**
     * Returns the identity of the config after the edit. Any failure here is thrown and turned
     * into an error result by the caller above.
     */
    private fun addDependency(
        args: McpAddDependencyToConfigArgs,
        specFile: File,
        configFile: File,
    ): String {
        val name = requireDependencyName(args.name)
        val protocol = SpecificationProtocol.from(specFile)

        // A baseUrl is accepted only when the detected protocol allows it, and only then is its
        // format checked. A null baseUrl skips both checks.
        val baseUrl =
            args.baseUrl?.also { value ->
                require(protocol.supportsBaseUrl) {
                    "$value is not valid for ${specFile.path} because ${protocol.displayName} does not support baseUrl."
                }

                validateDependencyBaseUrl(value)
            }

        // The expected identity is passed to the editor as well as being checked above, because
        // the file could change between that check and the write.
        val newIdentity =
            RalraroConfigEditor(configFile, args.expectedConfigIdentity).addDependency(
                DependencyInput(
                    name = name,
                    specification = specFile,
                    baseUrl = baseUrl,
                    protocol = protocol,
                ),
            )

        // Re-hashes the file after the write. A mismatch means the on-disk bytes differ from what
        // the editor reported; the exception becomes an error result carrying the current hash.
        require(ConfigFileIdentity.sha256(configFile) == newIdentity) {
            "Config identity changed after dependency update; the committed update may have been overwritten."
        }

        return newIdentity
    }

    private fun validateArguments(args: McpAddDependencyToConfigArgs) {
        require(args.configPath.isNotBlank()) {
            "configPath must be a non-empty path."
        }

        require(args.name.isNotBlank()) {
            "name must be non-empty."
        }

        require(args.specificationPath.isNotBlank()) {
            "specificationPath must be non-empty."
        }

        // matches requires the whole string to fit, so uppercase hex or any length other than 64
        // is rejected.
        require(args.expectedConfigIdentity.matches(Regex("[a-f0-9]{64}"))) {
            "expectedConfigIdentity must be a SHA-256 hex digest."
        }

        // Omitting baseUrl is allowed, but an explicit blank value such as "  " is rejected.
        args.baseUrl?.let { value ->
            require(value.isNotBlank()) {
                "baseUrl must be non-empty when provided."
            }
        }
    }
}
