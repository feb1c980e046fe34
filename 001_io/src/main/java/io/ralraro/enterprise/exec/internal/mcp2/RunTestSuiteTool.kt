/*
 * Exposes the run_test_suite MCP tool, which hands a config path and an optional filter to an
 * McpExampleRunner. Along with them it passes a callback that runs the suite command in-process.
 * Call arguments are bound to EnterpriseRunTestSuiteArgs, and runTestSuite can also be called
 * directly with arguments that are already built.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import application.mcp.server.typedProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest
import io.ralraro.enterprise.exec.internal.RunSuiteCommand
import io.ralraro.enterprise.exec.internal.mapping.McpTestToolResult
import java.io.File
import picocli.CommandLine

/**
 * The runner is a constructor parameter so another instance can be supplied; by default a new one
 * is built.
 */
class RunTestSuiteTool(
    private val suiteRunner: McpExampleRunner = McpExampleRunner(),
) {
    private val objectMapper = ObjectMapper()
    private val toolFactory = ToolSpecFactory()

    fun createRunTestSuiteSpecification(): SyncToolSpecification =
        toolFactory.createToolSpec(
            name = "run_test_suite",
            description = "Validate configured examples, then start dependency mocks, run contract tests, and stop mocks using an existing ralraro.yaml.",
            inputSchema =
                toolSchema(
                    mapOf(
                        "configPath" to stringProperty("Path to an existing ralraro.yaml visible to the MCP server process. For Docker, use a path inside a mounted volume."),
                        "filter" to typedProperty("string", "Optional per-run OpenAPI filter for the system under test. Full configured examples are validated first; original config is unchanged."),
                    ),
                    required = listOf("configPath"),
                ),
            handler = { request -> handleRunTestSuiteCall(request) },
        )

    /**
     * The tool name, config path and filter are passed through unchanged, and the runner invokes
     * runCli with a config file of its choosing.
     */
    fun runTestSuite(args: EnterpriseRunTestSuiteArgs): McpTestToolResult = suiteRunner.run("run_test_suite", args.configPath, args.filter, ::runCli)

    /**
     * Null arguments are replaced with an empty map before binding to EnterpriseRunTestSuiteArgs.
     */
    private fun handleRunTestSuiteCall(request: CallToolRequest): McpTestToolResult =
        runTestSuite(objectMapper.convertValue(request.arguments() ?: emptyMap<String, Any?>(), EnterpriseRunTestSuiteArgs::class.java))

    /**
     * Runs the picocli command in-process with the canonical config path. execute returns the
     * command's exit code instead of throwing, and that code goes back to the runner.
     */
    private fun runCli(configFile: File): Int =
        CommandLine(RunSuiteCommand()).execute("--config", configFile.canonicalPath)
}
