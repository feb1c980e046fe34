/*
 * Covers how backward-compatibility-check reaches the Insights consumer check, in two ways. One
 * case runs the command end to end on a git repository whose committed spec is then changed in the
 * working tree. The other rebuilds, from a breaking change's failures, the operation requests the
 * consumer check would send. Both change a field type from string to integer in a copy of
 * orders.yaml in the temporary directory.
 */
package io.ralraro.linter

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.mcp.server.tools.captureStandardStreams
import io.ralraro.core.Result
import io.ralraro.enterprise.exec.internal.BackwardCompatibilityCommand
import io.ralraro.enterprise.executable.backwardcompatibility.toEndpointOperationRequest
import io.ralraro.reporter.backwardcompat.dto.OpenApiEndpointOperationRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

/** The Insights consumer check that `backward-compatibility-check` asks about breaking changes. */
class InsightsConsumerCheckTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `backward-compatibility-check hands a breaking change to the Insights consumer check, which stops at the licence check`() {
        val spec = linterFile(dir, "orders.yaml")
        // The repository needs a main branch with the spec committed, so the command has a base to
        // compare the working copy with.
        git(dir, "init", "-q", "-b", "main")
        git(dir, "add", ".")
        // Passing user name and email with -c lets the commit succeed without any global git
        // identity.
        git(dir, "-c", "user.name=test", "-c", "user.email=test@localhost", "commit", "-q", "-m", "orders")
        // The change stays uncommitted, so the working tree differs from main.
        spec.writeText(spec.readText().replace("type: string", "type: integer"))

        val (exitCode, output) = captureStandardStreams {
            CommandLine(BackwardCompatibilityCommand()).execute("--repo-dir", dir.path, "--base-branch", "main")
        }
        // Exit code 1 means the breaking change was reported; the captured output serves as the
        // assertion message.
        assertEquals(1, exitCode, output)
        assertTrue(output.contains("Checking backward compatibility of 1 spec(s) with Ralraro Insights server."), output)
        assertTrue(
            output.contains("${spec.canonicalPath}: (INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). The Ralraro Insights consumer check could not be initiated."),
            output
        )
    }

    @Test
    fun `the failures of a breaking change name the operations that the consumer check asks the Insights client about`() {
        val old = linterFile(dir, "orders.yaml")
        val new = File(dir, "new.yaml").apply { writeText(old.readText().replace("type: string", "type: integer")) }
        val command = BackwardCompatibilityCheckCommandV2()
        val results = command.checkBackwardCompatibility(command.getFeatureFromSpecPath(old.path), command.getFeatureFromSpecPath(new.path))
            .backwardCompatibilityResult

        // What InsightsBasedBackwardCompatibilityChecker.check builds after its licence check and sends to BackwardCompatApi.
        val operations = results.withoutIgnorableFailures().results.filterIsInstance<Result.Failure>()
            .mapNotNull { it.scenario?.toEndpointOperationRequest() }.distinct()
        // distinct folds repeated scenarios, so exactly one request remains: GET /orders/{id} with
        // status 200 and application/json.
        assertEquals(listOf(OpenApiEndpointOperationRequest("/orders/{id}", "GET", 200, null, "application/json")), operations)
    }
}

/**
 * Runs git against dir with stderr merged into stdout. It reads all output before waiting, so a
 * full pipe cannot stall the process, and fails with that output on a nonzero exit.
 */
private fun git(dir: File, vararg args: String) {
    val process = ProcessBuilder(listOf("git", "-C", dir.path) + args).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
}
