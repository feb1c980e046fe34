/*
 * Builds the TreeNode for a watched file relative to baseDir, for WatcherEvent's constructor that
 * takes settings.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.config.ConfigStore
import io.ralraro.studio.internal.core.studio.ports.PortUtils
import io.ralraro.studio.internal.core.studio.ports.SpecTypeDetector
import java.io.File

internal fun createTreeNodeWithSettings(
    file: File,
    baseDir: File,
    settings: ConfigStore
): TreeNode {
    // The match ignores case, so Ralraro.YAML is handled the same way.
    val isSpecFile = file.name.equals("ralraro.yaml", ignoreCase = true)
    val relPath = PortUtils.getRelativePath(file, baseDir)
    return if (isSpecFile) {
        // ralraro.yaml takes its enabled state from the settings
        val type = SpecTypeDetector.detectType(file)
        // Built field by field so that enabled can be set: with strict mode on, the spec file is
        // disabled. Expandable is true for a directory or for a detected type that is drillable.
        TreeNode(
            name = file.name,
            type = type,
            path = file.canonicalPath,
            expandable = file.isDirectory || SpecTypeDetector.detectType(file).isDrillableSpecFile(),
            relativePath = relPath,
            enabled = !settings.isStrictMode()
        )
    } else {
        // Other files get whatever enabled state TreeNode(file, relPath) gives.
        TreeNode(file, relPath)
    }
}
