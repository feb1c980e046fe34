package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.util.treeNodeTypeOf
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One entry of the workspace tree: a folder, a file, or an item inside a specification (operation,
 * method, channel, rpc), with its children.
 */
@Serializable
data class TreeNode(
    val name: String,
    val type: TreeNodeType,
    val path: String,
    val relativePath: String = "",
    val displayName: String = name,
    val isUsedByTest: Boolean = false,
    val isFilterable: Boolean = false,
    val expandable: Boolean = false,
    val enabled: Boolean = true,
    val children: List<TreeNode> = emptyList(),
    val jsonDocumentMetadata: JsonObject? = null,
) {
    /** A file or folder of the workspace; folders and specifications that have items can be expanded. */
    constructor(file: File, relativePath: String) : this(
        name = file.name,
        type = file.treeNodeTypeOf(),
        path = file.canonicalPath,
        relativePath = relativePath,
        expandable = file.isDirectory || (file.treeNodeTypeOf() as? TreeNodeType.File)?.isDrillable() == true,
    )
}
