/*
 * Holds an already-loaded configuration with its profiles, plus its path, working directory,
 * origin and invocation, and delegates to LintConfigLoader to resolve profile names and build a
 * run context for one profile; the internal constructor keeps creation inside the module.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.Invocation
import io.ralraro.linter.internal.run.LintRunContext
import java.nio.file.Path

class Config internal constructor(
    private val configPath: Path,
    private val workingDirectory: Path,
    private val profiledConfig: LintConfig,
    private val configOrigin: ConfigOrigin,
    private val invocation: Invocation
) {
    fun hasProfile(profileName: String) = profiledConfig.profiles.containsKey(profileName)

    fun resolveProfiles(profileNames: List<String?>): List<String> =
        LintConfigLoader.resolveProfiles(profiledConfig, profileNames)

    /**
     * Every context built from one Config shares the same path, base directory, origin and
     * invocation, and differs only in the profile passed in.
     */
    internal fun forProfile(profile: String): LintRunContext =
        LintConfigLoader.createLintPlan(
            config = profiledConfig,
            configPath = configPath,
            baseDir = workingDirectory,
            profile = profile,
            origin = configOrigin,
            source = invocation
        )
}
