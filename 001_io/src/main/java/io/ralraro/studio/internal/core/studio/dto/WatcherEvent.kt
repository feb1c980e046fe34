/*
 * Packages a file-system watch event as a serializable record holding the changed file as a tree
 * node, the event kind's name and optional metadata.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.util.relativizePath
import kotlinx.serialization.Serializable
import java.io.File
import java.io.IOException
import java.nio.file.WatchEvent

@Serializable
data class WatcherEvent(
    val node: TreeNode,
    val eventKind: String,
    val metadata: FileMetadata? = null
) {
    /**
     * Builds the node from the file's path relative to baseDir; the IOException this declares
     * reaches the caller.
     */
    @Throws(IOException::class)
    constructor(file: File, eventKind: WatchEvent.Kind<*>, baseDir: File) : this(
        node = TreeNode(file, file.relativizePath(baseDir)),
        eventKind = eventKind.name(),
        metadata = file.let { FileMetadata.from(it) },
    )
}
