/*
 * Wraps a prepared execution context so that closing it deletes its effective config file.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import java.io.File
import java.nio.file.Files

class ScratchConfigFile(
    val handle: McpExecutionContext,
) : AutoCloseable {
    val configFile: File
        get() = handle.effectiveConfigFile

    override fun close() {
        Files.deleteIfExists(configFile.toPath())
    }
}
