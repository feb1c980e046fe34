package io.ralraro.enterprise.exec.internal.mcp2

import java.io.File

// Serializes use of the CONFIG_FILE_PATH system property and restores its previous value afterwards.
internal object ConfigFilePathGuard {
    private val LOCK = Any()

    /**
     * The property is process-wide, so the lock is held for the whole block.
     */
    fun <T> runWithConfigPath(file: File, block: () -> T): T = synchronized(LOCK) {
        val previous = System.getProperty("CONFIG_FILE_PATH")
        try {
            System.setProperty("CONFIG_FILE_PATH", file.canonicalPath)
            block()
        } finally {
            // A previously absent value is cleared rather than set.
            if (previous == null) System.clearProperty("CONFIG_FILE_PATH") else System.setProperty("CONFIG_FILE_PATH", previous)
        }
    }
}
