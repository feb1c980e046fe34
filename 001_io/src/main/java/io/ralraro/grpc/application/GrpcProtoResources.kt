/*
 * Copies the .proto entries packaged in the running jar into the working directory and registers
 * that directory as a proto import path. ensureAvailable takes the lock, checks the flag, and
 * locates the jar from the code source. It then lists proto entries with JarFile, copies each
 * through the system class loader, appends the import path and finally sets the flag. Because the
 * flag is set last, a failed copy leaves it false and a later call tries again.
 */
package io.ralraro.grpc.application

import io.ralraro.core.utilities.Utilities
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.grpc.support.GrpcUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.jar.JarFile

internal object GrpcProtoResources {
    private val lock = Any()
    /**
     * Stays false when not running from a jar, so every such call repeats the file check and
     * returns.
     */
    private var resourcesExtracted = false

    fun ensureAvailable() {
        synchronized(lock) {
            if (resourcesExtracted) return

            val source =
                GrpcTemplateCommand::class.java.protectionDomain.codeSource.location
                    .toURI()
                    .let(Path::of)
            // Proto resources can only be extracted when running from a packaged jar
            if (!Files.isRegularFile(source)) return

            val targetDir = File(tempProtoFilesDirPath).apply { mkdirs() }
            extractProtoFiles(source, targetDir)
            // Registered only after every entry is copied, so the import path points at a
            // populated directory.
            GrpcUtils.appendImportPath(targetDir.path)
            resourcesExtracted = true
        }
    }

    private fun extractProtoFiles(
        source: Path,
        targetDir: File,
    ) {
        listProtoEntries(source).forEach { resource ->
            copyResourceToDir(resource, targetDir)
        }
    }

    private fun listProtoEntries(source: Path): List<String> =
        JarFile(source.toFile()).use { jar ->
            jar
                .entries()
                .asSequence()
                .filter { entry -> entry.name.isProtoFile() && !entry.isDirectory }
                .map { entry -> entry.name }
                .toList()
        }

    private fun copyResourceToDir(
        resource: String,
        targetDir: File,
    ) {
        // Jar entry names are reused as resource paths, so this relies on the system class loader
        // seeing the same jar; a missing resource goes to exitWithMessage.
        val classLoader = ClassLoader.getSystemClassLoader()
        val inputStream =
            classLoader.getResourceAsStream(resource)
                ?: Utilities.exitWithMessage("Proto dependency not found: $resource")

        inputStream.use { stream ->
            val destination = File(targetDir, resource)
            // Entry names can include folders, such as a/b.proto, so parent directories must exist
            // before Files.copy.
            destination.parentFile.mkdirs()
            Files.copy(stream, destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
