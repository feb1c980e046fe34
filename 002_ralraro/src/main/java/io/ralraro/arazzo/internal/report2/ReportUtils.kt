/*
 * Gathers helpers used when writing a report to disk: creating its folder, copying static assets
 * into it, opening it in a browser and formatting durations. The helpers share no state.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.core.log.logger
import io.ralraro.test.reports.coverage.html.loadFileFromClasspathAndSaveIt
import java.io.File
import java.io.IOException

object ReportUtils {

fun ensureDirectory(path: String) {
    // mkdirs also creates missing parents; its false result, returned on failure or when the
    // folder already exists, is ignored.
    File(path).mkdirs()
}


fun openInBrowser(url: String) {
    // The name is lowercased so the contains checks below match regardless of case.
    val os = System.getProperty("os.name").lowercase()

    try {
        when {
            os.contains("win") -> arrayOf(
                "rundll32",
                "url.dll,FileProtocolHandler",
                url
            ).let { ProcessBuilder(it.asList()).start() }

            os.contains("mac") -> arrayOf(
                "open",
                url
            ).let { ProcessBuilder(it.asList()).start() }

            // Reached only after the win and mac checks fail, so only other names containing nux
            // or nix use xdg-open.
            os.contains("nux") || os.contains("nix") -> arrayOf(
                "xdg-open",
                url
            ).let { ProcessBuilder(it.asList()).start() }

            else -> logger.log("Could not launch browser. Unsupported OS: $os")
        }
    } catch (e: IOException) {
        // A launcher command that cannot be started raises IOException from start, which is logged
        // here rather than thrown.
        logger.log("Could not launch browser. Exception: $e")
    }
}

fun copyReportAssets(target: String) {
    val files = listOf(
        "badge.svg",
        "blocked.svg",
        "check-badge.svg",
        "chevron-double-down.svg",
        "clipboard.svg",
        "clock.svg",
        "download.svg",
        "exclamation-triangle.svg",
        "favicon.svg",
        "mark-approved.svg",
        "mark-rejected.svg",
        "ralraro-logo.svg",
        "trend-up.svg",
        "x-circle.svg",
        "index.js",
        "preflight.css",
        "styles.css"
    )

    // Each asset is read from templates/report/assets on the classpath and saved under assets
    // inside target with the same file name.
    files.forEach { file ->
        loadFileFromClasspathAndSaveIt(
            "templates/report/assets/$file",
            target,
            "assets/$file"
        )
    }
}

/**
 * Splits milliseconds into whole minutes, seconds and the millisecond remainder; for example
 * 125430 gives 2, 5 and 430, printed as 02:05.430ms. Minutes are never wrapped into hours.
 */
fun formatDuration(milliseconds: Long): String {
    val minutes = (milliseconds / 60000).toInt()
    val seconds = ((milliseconds % 60000) / 1000).toInt()
    val remainingMilliseconds = (milliseconds % 1000).toInt()

    return "%02d:%02d.%03dms".format(minutes, seconds, remainingMilliseconds)
}
}
