/*
 * Holds proto import paths and a protoc version, built from environment flags and system
 * properties or extended with a file's parent directory.
 */
package io.ralraro.grpc.command.config

import io.ralraro.core.utilities.Flags
import java.io.File

data class GrpcImportConfig(
    override val importPaths: List<String>,
    override val protocVersion: String? = null
) : GrpcConfig {
    fun addParentDirectory(file: File): GrpcImportConfig {
        // The parent is prepended and distinct keeps first occurrences, so [/a, /p] with
        // /p/x.proto becomes [/p, /a]; a file without a parent adds nothing.
        val newImportPaths = listOfNotNull(file.canonicalFile.parent) + importPaths
        return copy(importPaths = newImportPaths.distinct())
    }

    companion object {
        fun fromEnvironment(): GrpcImportConfig {
            val environmentImportPaths = Flags.getCommaSeparatedList("IMPORT_PATHS") ?: emptyList()
            // The value is split on commas and blanks are dropped, so an unset property
            // contributes nothing.
            val systemPropertyImportPaths = (System.getProperty("IMPORT_PATHS") ?: "").split(',').filter { it.isNotBlank() }
            val importPaths = (environmentImportPaths + systemPropertyImportPaths).distinct()
            val protocVersion = Flags.getStringValue("PROTOC_VERSION") ?: "3.11.4"
            return GrpcImportConfig(importPaths, protocVersion)
        }
    }
}
