/*
 * Report helpers that open a URL in the platform browser, copy static assets from the classpath
 * into the output directory, and format durations; they share no state.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.core.log.getLogger
import io.ralraro.test.reports.coverage.html.loadFileFromClasspathAndSaveIt
import java.io.IOException
import java.util.Locale

fun openBrowser(url: String) {
    // Locale.ROOT keeps the matching independent of the default locale.
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)

    // Only IOException from starting the process is caught and logged; the launched command is not
    // awaited.
    try {
        when {
            os.contains("win") -> {
                ProcessBuilder(
                    listOf("rundll32", "url.dll,FileProtocolHandler", url)
                ).start()
            }

            os.contains("mac") -> {
                ProcessBuilder(listOf("open", url)).start()
            }

            os.contains("nux") || os.contains("nix") -> {
                ProcessBuilder(listOf("xdg-open", url)).start()
            }

            else -> {
                getLogger().log("Could not launch browser. Unsupported OS: $os")
                return
            }
        }
    } catch (e: IOException) {
        getLogger().log("Could not launch browser. Exception: $e")
        return
    }
}

fun copyReportAssets(outDir: String) {
    val assets = listOf(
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

    // Each asset is written under assets/ in outDir, the same path the default logo setting points
    // to.
    assets.forEach { fileName ->
        loadFileFromClasspathAndSaveIt(
            "templates/report/assets/$fileName",
            outDir,
            "assets/$fileName"
        )
    }
}

/**
 * Example: 125450 ms gives 2 minutes, 5 seconds and 450 ms, so "02:05.450ms"; minutes never roll
 * into hours.
 */
fun formatDuration(millis: Long): String {
    val minutes = (millis / 60_000).toInt()
    val seconds = ((millis % 60_000) / 1000).toInt()
    val ms = (millis % 1000).toInt()
    return "%02d:%02d.%03dms".format(minutes, seconds, ms)
}
