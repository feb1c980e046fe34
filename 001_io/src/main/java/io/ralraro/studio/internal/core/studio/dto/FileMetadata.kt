package io.ralraro.studio.internal.core.studio.dto

import java.io.File
import kotlinx.serialization.Serializable

/** Size and last change time of a workspace file, so the UI can tell when its copy is stale. */
@Serializable
data class FileMetadata(val size: Long, val lastModified: Long) {
    companion object {
        /** Null when the file does not exist. */
        fun from(file: File): FileMetadata? = file.takeIf { it.exists() }?.let { FileMetadata(it.length(), it.lastModified()) }
    }
}
