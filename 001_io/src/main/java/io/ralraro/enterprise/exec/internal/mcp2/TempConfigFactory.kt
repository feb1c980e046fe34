/*
 * Requires the path to name an existing regular file. It then prepares a run from the canonical
 * file, named with a fresh random UUID unless a name is given, and wraps it so that closing
 * removes the effective config.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import io.ralraro.core.config.validation.RalraroConfigValidator
import java.io.File
import java.util.UUID

internal fun openScratchConfig(
    path: String,
    name: String = UUID.randomUUID().toString(),
    validator: RalraroConfigValidator = RalraroConfigValidator(),
): ScratchConfigFile {
    val canonicalConfigFile = File(path).canonicalFile
    require(canonicalConfigFile.isFile) {
        "Ralraro config file does not exist: $path"
    }

    return ScratchConfigFile(
        McpRunPreparer(validator).prepareRun(canonicalConfigFile, name),
    )
}
