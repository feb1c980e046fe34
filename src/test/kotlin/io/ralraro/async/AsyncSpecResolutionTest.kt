/*
 * Builds a jar holding one spec entry and puts it on a URLClassLoader that becomes the thread's
 * context class loader. It then checks that SpecExecutionInfo, given a path that is absent under
 * the temp directory, still yields a file with the entry's text and its last name segment. The
 * previous loader is restored in finally, so later tests run with the usual classpath.
 */
package io.ralraro.async

import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.core.utilities.ContractPathData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URLClassLoader
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/** Where a spec named in the config is found: on disk or among the classpath resources. */
class AsyncSpecResolutionTest {
    @Test
    fun `a spec found only inside a jar on the classpath resolves to a readable file`(@TempDir dir: File) {
        val jar = dir.resolve("specs.jar")
        // The jar stream is closed by use before the loader opens the file, so the jar is complete
        // when it is read.
        JarOutputStream(jar.outputStream()).use { out ->
            out.putNextEntry(JarEntry("jarred/orders.yaml"))
            out.write("asyncapi: 3.0.0\n".toByteArray())
            out.closeEntry()
        }
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // The new loader's parent is the previous context loader, so other resources still
        // resolve; inside use, the finally below restores the old loader before this one is
        // closed.
        URLClassLoader(arrayOf(jar.toURI().toURL()), previous).use { loader ->
            thread.contextClassLoader = loader
            try {
                val info = SpecExecutionInfo(ContractPathData(dir.path, "jarred/orders.yaml"))

                assertEquals("asyncapi: 3.0.0\n", info.file.readText())
                assertEquals("orders.yaml", info.file.name)
            } finally {
                thread.contextClassLoader = previous
            }
        }
    }
}
