/*
 * Mixin for commands that need the bundled proto files. setup first registers a shutdown task that
 * deletes the working directory, then extracts the proto resources into it. Under the test profile
 * every method returns before touching the filesystem or registering anything. onShutdown is an
 * overridable hook that runs after the directory is deleted; its default does nothing.
 */
package io.ralraro.grpc.application

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.runtime.register
import java.io.File

interface GrpcTemplateCommand {
    fun setup(shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar) {
        if (isTestProfile()) return

        addShutdownHook(shutdownRegistrar)
        saveProtoResourcesFromJarInTempProtoFilesDir()
    }

    fun onShutdown() {
        if (isTestProfile()) return
    }

    fun addShutdownHook(shutdownRegistrar: ShutdownRegistrar) {
        if (isTestProfile()) return

        // At shutdown, deletion runs before onShutdown; an InterruptedException restores the
        // thread's interrupt flag instead of escaping the hook.
        shutdownRegistrar.register("enterprise.grpc.template", CoreShutdownIntent.GENERAL) {
            try {
                deleteDirectoryRecursively(File(tempProtoFilesDirPath))
                onShutdown()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    fun saveProtoResourcesFromJarInTempProtoFilesDir() {
        ensureGrpcProtoResourcesAvailable()
    }

    fun deleteDirectoryRecursively(directory: File) {
        if (isTestProfile()) return

        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; a null listFiles result skips straight to deleting the entry itself.
        directory.takeIf { it.exists() }?.let { fileToDelete ->
            if (fileToDelete.isDirectory) {
                fileToDelete.listFiles()?.forEach { deleteDirectoryRecursively(it) }
            }
            fileToDelete.delete()
        }
    }
}
