package io.ralraro.openapi.support

// Program functions missing from the parts: io.ralraro.openapi.support.querySection, headersSection,
// pathSection and displayPath (written from their callers).
import java.io.File

fun querySection(): String = "QUERY"

fun headersSection(): String = "HEADERS"

fun pathSection(): String = "PATH"

/** The path relative to the working directory when it lies beneath it, else as given; "" for none. */
fun String?.displayPath(): String {
    if (this == null) return ""
    val file = File(this)
    val workingDir = File(System.getProperty("user.dir")).canonicalFile
    return runCatching { file.canonicalFile.relativeTo(workingDir).path.takeIf { !it.startsWith("..") } }.getOrNull() ?: this
}
