/*
 * Exposes the MCP tool run_contract_test, whose handler turns request arguments into
 * EnterpriseContractTestArgs and runs ContractTestCommand through picocli inside McpExampleRunner.
 * toolSpecification declares the input schema and a handler that calls runContractTest.
 * runContractTest first rejects any filter flag in additionalArgs, then gives the config path and
 * filter to the runner. The runner's callback executes the command with the remaining extra
 * arguments.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import application.mcp.server.stringProperty
import application.mcp.server.toolSchema
import application.mcp.server.typedProperty
import com.fasterxml.jackson.databind.ObjectMapper
import io.modelcontextprotocol.server.McpServerFeatures
import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.exec.internal.mcp.arraySchema
import io.ralraro.enterprise.exec.internal.mapping.McpTestToolResult
import picocli.CommandLine

class ContractTestTool(
    private val runner: McpExampleRunner = McpExampleRunner()
) {
    private val objectMapper = ObjectMapper()
    private val toolBuilder = ToolSpecFactory()

    fun toolSpecification(): McpServerFeatures.SyncToolSpecification {
        return toolBuilder.createToolSpec(
            name = "run_contract_test",
            description = "Validate configured examples, then run Ralraro Enterprise contract tests using an existing ralraro.yaml.",
            inputSchema = toolSchema(
                properties = mapOf(
                    "configPath" to stringProperty("Path to an existing ralraro.yaml visible to the MCP server process. For Docker, use a path inside a mounted volume."),
                    "filter" to typedProperty(
                        "string",
                        "Optional per-run OpenAPI filter for the system under test. Set this filter here; do not pass --filter or -filter in additionalArgs. Full configured examples are validated first; original config is unchanged."
                    ),
                    "additionalArgs" to arraySchema(
                        "Optional list of additional CLI arguments other than the OpenAPI --filter/-filter option (e.g. --testBaseURL, http://localhost:8080)",
                        stringProperty("A single additional CLI argument passed to Ralraro Enterprise.")
                    )
                ),
                required = listOf("configPath")
            ),
        ) { request ->
            val args = request.arguments().orEmpty()
            // A missing request map becomes an empty map via orEmpty. An absent configPath then
            // reaches the non-null constructor parameter and fails during conversion.
            val contractTestArgs = objectMapper.convertValue(args, EnterpriseContractTestArgs::class.java)!!
            runContractTest(contractTestArgs)
        }
    }

    fun runContractTest(args: EnterpriseContractTestArgs): McpTestToolResult {
        val additionalArgs = args.additionalArgs.orEmpty()
        // The check runs before runner.run, so a forbidden flag throws IllegalArgumentException
        // before the runner or the command is started.
        rejectFilterArgs(additionalArgs)

        // The callback ignores its argument and returns picocli's exit code from execute. A null
        // additionalArgs has already become an empty list, so the command runs with no extra
        // arguments.
        return runner.run("run_contract_test", args.configPath, args.filter) { _ ->
            CommandLine(ContractTestCommand()).execute(*additionalArgs.toTypedArray())
        }
    }

    private fun rejectFilterArgs(args: List<String>) {
        require(args.none(::isFilterArg)) {
            "Pass the filter using the filter field, not additionalArgs."
        }
    }

    /**
     * Only exact flags or flags followed by '=' match. For example, "-filter" and "--filter=a" are
     * rejected, while "--filters" passes through to the command.
     */
    private fun isFilterArg(arg: String): Boolean =
        arg == "--filter" || arg == "-filter" || arg.startsWith("--filter=") || arg.startsWith("-filter=")
}
