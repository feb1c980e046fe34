/*
 * Finds and deletes the CTRF JSON and HTML reports of one run mode, under each of four protocol
 * subdirectories of a report directory. The constructor normalizes the mode and rejects anything
 * but test or stub, so both methods can rely on a valid mode segment. Each path is built as
 * reportDir/protocolDir/mode, followed by ctrf/ctrf-report.json or html/index.html.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import io.ralraro.core.defaultReportDirPath
import java.nio.file.Files
import java.nio.file.Path

internal class ReportPaths(
    requestedMode: String,
    val reportDir: Path = defaultReportDirPath,
) {
    // "mock" is accepted as an alias for "stub"
    private val mode: String = when (requestedMode) {
        "mock" -> "stub"
        else -> requestedMode
    }

    init {
        // This check runs on the normalized value, so "mock" passes while the message still quotes
        // what the caller gave.
        require(mode == "test" || mode == "stub") {
            "Invalid mode: $requestedMode. Mode must be either 'test' or 'stub'."
        }
    }

    /**
     * A location is kept when either file exists, so an entry can point at a ctrf file that is
     * absent; results follow the order of reportLocations.
     */
    fun findExistingReports(): List<McpReportFiles> {
        return reportLocations.map { (protocolDir, protocol) ->
            val modeDir = reportDir.resolve(protocolDir).resolve(mode)
            McpReportFiles(
                protocol = protocol,
                ctrf = modeDir.resolve(ctrfReportPath),
                html = modeDir.resolve(htmlReportPath),
            )
        }.filter { reportFiles ->
            Files.exists(reportFiles.ctrf) || Files.exists(reportFiles.html)
        }
    }

    /**
     * Only the two files are removed and directories stay; files that are already missing are
     * skipped without error.
     */
    fun clearReports() {
        reportLocations.forEach { (protocolDir) ->
            val modeDir = reportDir.resolve(protocolDir).resolve(mode)
            Files.deleteIfExists(modeDir.resolve(ctrfReportPath))
            Files.deleteIfExists(modeDir.resolve(htmlReportPath))
        }
    }

    private companion object Defaults {
        val ctrfReportPath = Path.of("ctrf", "ctrf-report.json")
        val htmlReportPath = Path.of("html", "index.html")

        /**
         * The empty path resolves to reportDir itself, so openapi-or-other reports sit at
         * reportDir/mode/ctrf/ctrf-report.json.
         */
        val reportLocations = listOf(
            Path.of("grpc") to "grpc",
            Path.of("graphql") to "graphqlsdl",
            Path.of("") to "openapi-or-other",
            Path.of("async") to "asyncapi",
        )
    }
}
