/*
 * Runs the MCP server over stdio as the picocli "server" subcommand. It points System.out at
 * stderr, so ordinary prints stay off the protocol channel. The server writes through
 * JsonRpcFilterStream to the saved original stdout. Stdout is restored afterwards whatever the
 * outcome.
 */
package io.ralraro.enterprise.exec.internal.mcp

import application.SpecmaticApplication
import application.mcp.server.SpecmaticMcpServer
import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.enterprise.exec.internal.jsonrpc.JsonRpcFilterStream
import picocli.CommandLine
import java.io.PrintStream
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "server",
    mixinStandardHelpOptions = true,
    description = ["Run Ralraro Enterprise MCP server over stdio"]
)
class McpServerCommand : Callable<Int> {
    @CommandLine.Option(names = ["--verbose", "-v"], description = ["Enable verbose logging on stderr"])
    var verbose: Boolean? = null

    override fun call(): Int {
        val originalStdout = SpecmaticApplication.originalStdout

        // Must happen before logging is set up and the server starts, so their console output
        // already goes to stderr.
        redirectStdoutToStderr()
        configureLogging()

        return try {
            SpecmaticMcpServer(stdout = JsonRpcFilterStream(originalStdout, System.err)).use { server -> server.run() }
            0
        } catch (t: Throwable) {
            t.printStackTrace(System.err)
            1
        } finally {
            // Runs on success and failure alike, so later code in the same JVM writes to the
            // original stdout again.
            restoreStdout(originalStdout)
        }
    }

    private fun redirectStdoutToStderr() {
        System.setOut(System.err)
    }

    private fun configureLogging() {
        io.ralraro.core.log.configureLogging(
            LoggingConfiguration.Companion.LoggingFromOpts(verbose = verbose, textConsoleLog = false)
        )
    }

    private fun restoreStdout(stdout: PrintStream) {
        System.setOut(stdout)
    }
}
