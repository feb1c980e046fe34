/*
 * Classifies files for spec handling. requireSpecType fails on files whose spec type cannot be
 * detected. treeNodeTypeOf tries these checks in order, and the first match wins: folder, proto,
 * GraphQL, spec detection, config file name, then extension.
 */
package io.ralraro.studio.internal.core.studio.util

import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

fun File.requireSpecType(): SpecType {
    return SpecType.detect(this) ?: run {
        throw IllegalArgumentException("Unsupported Spec: '${path}'")
    }
}

fun File.treeNodeTypeOf(): TreeNodeType = when {
    isDirectory -> TreeNodeType.Folder
    isFile && extension.equals("proto", ignoreCase = true) ->
        TreeNodeType.File(TreeNodeType.FileType.PROTOBUF)
    isGraphQlFile() -> TreeNodeType.File(TreeNodeType.FileType.GRAPHQL)
    else -> SpecType.detect(this)?.toTreeNodeType()
        ?: run {
            // This return leaves treeNodeTypeOf directly, so the extension check below is skipped.
            if (name in getConfigFileNames()) {
                return TreeNodeType.File(TreeNodeType.FileType.CONFIG)
            }

            // This match is case-sensitive, unlike the proto check, so 'a.JSON' becomes plain
            // FILE.
            when(extension) {
                "json" -> TreeNodeType.File(TreeNodeType.FileType.JSON)
                "yaml", "yml" -> TreeNodeType.File(TreeNodeType.FileType.YAML)
                else -> TreeNodeType.File(TreeNodeType.FileType.FILE)
            }
        }
}
