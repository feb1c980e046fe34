/*
 * Outcome of resolving a remote configuration: paths, change flag, branch and commit.
 */
package io.ralraro.linter.internal.gitconfig

import java.nio.file.Path

data class RemoteConfigResolution(
    val repoDirectory: Path,
    val configPath: Path,
    val changed: Boolean,
    val branch: String,
    val commitSha: String,
)
