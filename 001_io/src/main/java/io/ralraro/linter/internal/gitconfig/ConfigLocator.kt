/*
 * Picks the configuration path for a directory. Without a repository, a non-blank configPath wins,
 * else the first default file that exists; with one, RalraroLinter resolves it.
 */
package io.ralraro.linter.internal.gitconfig

import io.ralraro.linter.api.RalraroLinter
import java.nio.file.Files
import java.nio.file.Path

internal object ConfigLocator {
    /**
     * Checked in this order, so the .yaml name wins when both files exist.
     */
    private val configFileNames = listOf("ralraro-linter.yaml", "ralraro-linter.yml")

    fun findConfigFile(directory: Path): Path? =
        configFileNames
            .map(directory::resolve)
            .firstOrNull(Files::exists)

    fun resolveConfigPath(
        directory: Path,
        configPath: String?,
        repository: String?,
    ): String? =
        when {
            // Null when configPath is blank and no default file exists.
            repository.isNullOrBlank() -> configPath.takeUnless { it.isNullOrBlank() } ?: findConfigFile(directory)?.toString()
            else -> RalraroLinter
                .resolveConfigPath(
                    repository,
                    configPath.takeUnless { it.isNullOrBlank() },
                    workingDirectory = directory,
                )
                .toString()
        }
}
