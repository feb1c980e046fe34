/*
 * Groups a protocol name with its CTRF and HTML file paths.
 */
package io.ralraro.enterprise.exec.internal.ctrf

import java.nio.file.Path

data class McpReportFiles(
    val protocol: String,
    val ctrf: Path,
    val html: Path,
)
