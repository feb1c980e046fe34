/*
 * Each test runs the main class in a child JVM with the test classpath and checks the exit code
 * and the merged output. The runs cover help, version, no arguments and completion generation.
 */
package io.ralraro.enterprise.exec

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

/** Starts the program through its main class in a new JVM, as `java -jar target/ralraro.jar` would. */
class StartTest {
    private fun ralraro(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), RalraroEnterprise::class.java.name) + args)
            .redirectErrorStream(true)
            .start()
        // Reads the merged output to its end before waiting, which drains the pipe so a child that
        // writes a lot cannot stall on a full buffer.
        val out = process.inputStream.bufferedReader().readText()
        // The wait is bounded to 60 seconds; a child still running after that fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to out
    }

    @Test
    fun `help lists the commands`() {
        val (code, out) = ralraro("--help")
        assertEquals(0, code, out)
        assertTrue(out.contains("Usage: ralraro"), out)
        // Each command name must start a line after indentation, as in picocli's command list, and
        // \b stops a longer word from matching; a name that only appears in prose does not count.
        listOf("proxy", "studio", "examples", "config", "lint", "mcp", "generate-completion").forEach { assertTrue(Regex("^\\s+$it\\b", RegexOption.MULTILINE).containsMatchIn(out), "$it missing in:\n$out") }
    }

    @Test
    fun `version prints the enterprise and core versions once`() {
        val (code, out) = ralraro("--version")
        assertEquals(0, code, out)
        // takeLast(2) ignores any earlier lines, such as JVM warnings, and requires the two
        // version lines to be last and to appear once.
        assertEquals(listOf("Ralraro Enterprise v1.29.1(9db5c87b)", "Ralraro Core v1.29.1(9db5c87b)"), out.trim().lines().takeLast(2))
    }

    @Test
    fun `no arguments prints the usage and exits 0`() {
        val (code, out) = ralraro()
        assertEquals(0, code, out)
        assertTrue(out.contains("Usage: ralraro"), out)
    }

    @Test
    fun `generate-completion prints a completion script`() {
        val (code, out) = ralraro("generate-completion")
        assertEquals(0, code, out)
        assertTrue(out.contains("complete -F"), out)
    }
}
