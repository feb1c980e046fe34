/*
 * Checks the rules that RalraroStudioCommand applies before it starts the server, by running it
 * through picocli with a recording BootStudio in place of real startup. The fake records every
 * startStudio call and the preload result it was given, and its preloadContracts returns a result
 * set by each test. The last test calls preloadContractsForStudio directly with a counting config
 * loader.
 */
package io.ralraro.studio

import io.ralraro.core.RalraroConfig
import io.ralraro.studio.application.BootStudio
import io.ralraro.studio.application.RalraroStudioCommand
import io.ralraro.studio.application.preloadContractsForStudio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

/** The rules `ralraro studio` applies before it starts the server. */
class RalraroStudioCommandTest {
    @TempDir
    lateinit var workspace: File

    /**
     * Stands in for real startup: startStudio only records its arguments, so no server is started
     * and a test can inspect what the command passed.
     */
    private class RecordingBoot(private val preload: Result<Unit> = Result.success(Unit)) : BootStudio {
        val started = mutableListOf<Triple<File, String, Int>>()
        var preloadResult: Result<Unit>? = null

        override fun preloadContracts(specDir: File): Result<Unit> = preload

        /**
         * Keeps the preload result it receives, so a test can check that a failed preload still
         * reaches the server.
         */
        override fun startStudio(specDir: File, host: String, port: Int, preloadResult: Result<Unit>) {
            started.add(Triple(specDir, host, port))
            this.preloadResult = preloadResult
        }
    }

    @Test
    fun `options reach the server, and a failed preload still starts it`() {
        val boot = RecordingBoot(Result.failure(IllegalStateException("bad config")))
        // The preload fails with "bad config", yet the command exits 0 and calls startStudio
        // exactly once with the parsed options; the port arrives as the Int 9123.
        val code = CommandLine(RalraroStudioCommand(boot)).execute("--specs-dir", workspace.path, "--host", "127.0.0.1", "--port", "9123")
        assertEquals(0, code)
        assertEquals(listOf(Triple(workspace, "127.0.0.1", 9123)), boot.started)
        assertEquals("bad config", boot.preloadResult?.exceptionOrNull()?.message)
    }

    @Test
    fun `a specs dir that is missing or not a directory exits 1 without starting`() {
        val boot = RecordingBoot()
        val file = workspace.resolve("api.yaml").apply { writeText("openapi: 3.0.0") }
        assertEquals(1, CommandLine(RalraroStudioCommand(boot)).execute("--specs-dir", workspace.resolve("missing").path))
        // The first run names a directory that does not exist and the second names a plain file;
        // both exit 1, and startStudio is never called.
        assertEquals(1, CommandLine(RalraroStudioCommand(boot)).execute("--specs-dir", file.path))
        assertTrue(boot.started.isEmpty())
    }

    @Test
    fun `preload succeeds without a config file and fails when the config cannot be loaded`() {
        var loads = 0
        // Counts its calls and always returns null, as if no configuration could be read.
        val loader: (String) -> RalraroConfig? = { loads++; null }
        assertTrue(preloadContractsForStudio(workspace, loader).isSuccess)
        // With no ralraro.yaml in the directory the loader is never called and the preload
        // succeeds.
        assertEquals(0, loads)

        workspace.resolve("ralraro.yaml").writeText("version: 2\n")
        val failed = preloadContractsForStudio(workspace, loader)
        assertEquals(1, loads)
        // Once ralraro.yaml exists the loader is called once. Its null result turns the preload
        // into a failure with this message.
        assertEquals("Ralraro configuration could not be loaded", failed.exceptionOrNull()?.message)
    }
}
