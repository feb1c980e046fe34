/*
 * Holds the captured stdout and stderr of a run and renders them with diagnostics as one labelled
 * text, either capped for summaries or written whole to a log file.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import java.io.File
import java.nio.file.Files

data class McpTestRunLog(
    val stdout: String = "",
    val stderr: String = "",
) {
    fun render(diagnostics: List<String>): String =
        buildString {
            // A blank section is skipped. No newline is added after stdout, so a following header
            // starts on its own line only if stdout ended with one.
            if (stdout.isNotBlank()) appendLine("STDOUT").append(stdout)
            if (stderr.isNotBlank()) appendLine("STDERR").append(stderr)
            if (diagnostics.isNotEmpty()) {
                appendLine("DIAGNOSTICS")
                append(diagnostics.joinToString("\n"))
            }
        }

    /**
     * Cuts the text at 4,000 characters, and exceedsLimit tells callers whether that cut loses
     * anything.
     */
    fun renderTruncated(diagnostics: List<String>): String =
        render(diagnostics).take(MAX_SUMMARY_LENGTH)

    fun exceedsLimit(diagnostics: List<String>): Boolean =
        render(diagnostics).length > MAX_SUMMARY_LENGTH

    fun save(
        dir: File,
        diagnostics: List<String>,
    ): LogSaveResult {
        val content = render(diagnostics)
        // With nothing to write, no file is created.
        if (content.isBlank()) return LogSaveResult()
        val file = dir.resolve("mcp-tool.log")
        return try {
            // Any existing mcp-tool.log is replaced.
            Files.writeString(file.toPath(), content)
            LogSaveResult(path = file.canonicalPath)
        } catch (error: Throwable) {
            LogSaveResult(warning = "Could not save run diagnostics: ${error.message ?: error::class.simpleName}")
        }
    }

    private companion object {
        const val MAX_SUMMARY_LENGTH = 4_000
    }
}
