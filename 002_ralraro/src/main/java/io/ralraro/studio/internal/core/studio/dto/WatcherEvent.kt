/*
 * Holds one file-watch change as a serializable pair of a TreeNode and the event kind's name. The
 * secondary constructors build the node from a File and its path relative to baseDir. The variant
 * that takes settings hands node creation to createTreeNodeWithSettings.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.ports.PortUtils
import io.ralraro.studio.internal.config.ConfigStore
import kotlinx.serialization.Serializable
import java.io.File
import java.io.IOException
import java.nio.file.WatchEvent

@Serializable
data class WatcherEvent(
    val node: TreeNode,
    val eventKind: String,
){
    /**
     * Only the kind's name is kept, such as ENTRY_MODIFY.
     */
    @Throws(IOException::class)
    constructor(file: File, eventKind: WatchEvent.Kind<*>, baseDir: File) : this(
        TreeNode(
            file,
            PortUtils.getRelativePath(file, baseDir)
        ),
        eventKind.name
    )

    /**
     * Differs from the other constructor only for ralraro.yaml, whose enabled flag follows
     * strict mode.
     */
    constructor(file: File, eventKind: WatchEvent.Kind<*>, baseDir: File, settings: ConfigStore) : this(
        createTreeNodeWithSettings(file, baseDir, settings),
        eventKind.name
    )
}
