// Stand-in for the missing shared library: io.ralraro.test.reports.coverage.html.loadFileFromClasspathAndSaveIt
// (written from its callers).
package io.ralraro.test.reports.coverage.html

import java.io.File

/** Copies the classpath resource [resourcePath] to [fileName] under [target]; a missing resource is skipped. */
fun loadFileFromClasspathAndSaveIt(resourcePath: String, target: String, fileName: String) {
    val stream = Thread.currentThread().contextClassLoader?.getResourceAsStream(resourcePath) ?: return
    val output = File(target, fileName)
    output.parentFile?.mkdirs()
    stream.use { input -> output.outputStream().use { input.copyTo(it) } }
}
