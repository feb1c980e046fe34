/*
 * Runs lint and insights through the program's root command and checks exit codes, captured text
 * and which report files appear. ralraro builds a fresh picocli CommandLine per call, sends out
 * and err to string writers and returns them in a Run. linterFile copies test resources into each
 * test's temporary directory. Licence-checked jobs must stop with exit code 1 before writing
 * reports, while an unsupported file or a profile with no matching rules finishes without any rule
 * running.
 */
package io.ralraro.linter

import application.mcp.server.tools.captureStandardStreams
import io.ralraro.enterprise.exec.internal.RalraroCommand
import io.ralraro.enterprise.exec.internal.insights.InsightsCommand
import io.ralraro.enterprise.exec.internal.insights.LintCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.ServerSocket

/**
 * Holds the exit code and the text written to the command's out and err writers.
 */
internal class Run(val exitCode: Int, val out: String, val err: String)

/**
 * Runs the program's root command with `lint` and `insights` as SubcommandProvider registers them
 * (the whole command line waits on commands of other areas), with its output captured.
 */
internal fun ralraro(vararg args: String): Run {
    val out = StringWriter()
    val err = StringWriter()
    /**
     * Only the picocli writers are captured here. Anything printed straight to the standard
     * streams is not, which is why the lint-server case also wraps the call in
     * captureStandardStreams.
     */
    val exitCode = CommandLine(RalraroCommand()).addSubcommand(LintCommand()).addSubcommand(InsightsCommand())
        .setOut(PrintWriter(out)).setErr(PrintWriter(err)).execute(*args)
    return Run(exitCode, out.toString(), err.toString())
}

/** Copies a file of src/test/resources/linter into [dir]. */
internal fun linterFile(dir: File, name: String): File =
    File(LintJobsTest::class.java.getResource("/linter/$name")!!.toURI()).copyTo(File(dir, name))

/** `lint`, `lint get-rules`, `insights` and `insights lint-server`. */
class LintJobsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `lint refuses at the licence check of the first rule and writes no report`() {
        val config = linterFile(dir, "ralraro-linter.yaml")
        val spec = linterFile(dir, "orders.yaml")

        val run = ralraro("lint", "--config", config.path, spec.path)

        assertEquals(1, run.exitCode, run.err)
        assertTrue(run.err.contains("licence", ignoreCase = true), run.err)
        // The refusal comes before any report is written, so no reports directory exists.
        assertFalse(File(dir, "build/reports").exists())
    }

    @Test
    fun `lint reports a file that is no API description as an error, before any rule runs`() {
        val config = linterFile(dir, "ralraro-linter.yaml")
        val notes = File(dir, "notes.yaml").apply { writeText("title: not a specification\n") }

        val run = ralraro("lint", "--config", config.path, notes.path)

        assertEquals(1, run.exitCode, run.err)
        // The file that is not a spec counts as one error, shows no maturity level and fails the
        // run.
        assertTrue(run.out.contains("Target: ${notes.path}\nMaturity Level: -\nErrors: 1, Warnings: 0, Ignored: 0\nStatus: FAILED"), run.out)
        // The reports land under build/reports inside dir, next to the config and the spec.
        val sarif = File(dir, "build/reports/ralraro/lint/openapi/lint-report-notes.sarif")
        assertTrue(sarif.readText().contains("unsupported-specification"), run.err)
        assertTrue(File(dir, "build/reports/ralraro/lint/openapi/html/index.html").isFile)
        assertTrue(File(dir, "build/reports/ralraro/lint/combined.json").isFile)
    }

    @Test
    fun `lint with a profile whose rule types match no rule lints nothing and passes`() {
        val config = File(dir, "ralraro-linter.yaml").apply {
            // The profile is limited to a type no rule has, so the recommended set contributes no
            // rule.
            writeText("profiles:\n  default:\n    types: [no-such-type]\n    rules:\n      extends: [recommended]\n")
        }
        val spec = linterFile(dir, "orders.yaml")

        val run = ralraro("lint", "--config", config.path, spec.path)

        assertEquals(0, run.exitCode, run.err)
        assertTrue(run.out.contains("Note: No rules belong to types: no-such-type."), run.out)
        assertTrue(run.out.contains("Status: PASSED"), run.out)
    }

    @Test
    fun `lint get-rules refuses at its licence check and writes no catalog`() {
        val config = linterFile(dir, "ralraro-linter.yaml")

        val run = ralraro("lint", "get-rules", "--config", config.path, "--format", "json")

        assertEquals(1, run.exitCode, run.err)
        assertTrue(run.err.contains("licence", ignoreCase = true), run.err)
        assertFalse(File(dir, "build/reports/ralraro/lint/openapi/rules-report.json").exists())
    }

    @Test
    fun `insights alone does nothing and lint-server stops at the licence check without listening`() {
        assertEquals(0, ralraro("insights").exitCode)

        // Binds and closes port 0 to obtain a port number that was free at that moment.
        val port = ServerSocket(0).use { it.localPort }
        val (run, printed) = captureStandardStreams { ralraro("insights", "lint-server", "--port", "$port") }

        assertEquals(1, run.exitCode, run.err)
        assertTrue(printed.contains("server.start_failed"), printed)
        assertTrue(printed.contains("LicenseNotFoundException"), printed)
        // Binding the port again succeeds only if lint-server never kept it bound.
        ServerSocket(port).close()
    }
}
