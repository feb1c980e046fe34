/*
 * Wraps the linter's internals behind one object: a Config comes either from a local path or from
 * a Git repository checked out under the working directory's .ralraro-linter folder, then the lint
 * methods apply it. Linting goes through SpecLinter with the config narrowed to the request's
 * profile, and LintReportWriter renders the LintResult as JSON or SARIF with the request's source
 * keyed by its sourcePath. Repository configs are tagged CENTRAL_REPOSITORY and LINT_SERVER,
 * whereas loadConfig defaults to LOCAL and CLI. The cache lookup and delete helpers work on the
 * same folder that resolveRepository fills.
 */
package io.ralraro.linter.api

import io.ralraro.linter.internal.config.LintConfigLoader
import io.ralraro.linter.internal.gitconfig.GitConfigRepo
import io.ralraro.linter.internal.gitconfig.RemoteConfigResolution
import io.ralraro.linter.internal.run.ConfigOrigin
import io.ralraro.linter.internal.run.Invocation
import io.ralraro.linter.internal.engine.SpecFailureKind
import io.ralraro.linter.internal.engine.SpecLinter
import io.ralraro.linter.internal.model.LintResult
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.OutputFormat
import io.ralraro.linter.internal.location.LintReportWriter
import io.ralraro.linter.internal.location.LintReportWriter.FormatOptions
import java.nio.file.Path

object RalraroLinter {
    /**
     * Default maxSize for lintForServer, counted in code points; 5,242,880 equals 5 × 1024 × 1024.
     */
    const val DEFAULT_MAX_SPEC_SIZE_CODE_POINTS = 5_242_880

    /**
     * The result is FAILURE only if some problem has error severity and is not ignored, so two
     * ignored errors plus a warning still give SUCCESS. Maturity is null when the result carries
     * no maturity level.
     */
    fun summarizeLintResult(result: LintResult): PerSpecLintOutcome =
        PerSpecLintOutcome(
            result = if (result.problems.any { it.severity == LintSeverity.error && !it.ignored }) LintResultStatus.FAILURE
            else LintResultStatus.SUCCESS,
            maturity = result.maturity?.level?.displayName,
        )


    /**
     * SARIF output embeds the request's source keyed by sourcePath but, unlike the server JSON
     * report, sets no specPath.
     */
    fun sarifReport(request: LintRequest, result: LintResult): String =
        LintReportWriter.toSarifString(
            result,
            FormatOptions(sourceContents = mapOf(request.sourcePath to request.source)),
        )

    /**
     * Loads and validates configuration.
     *
     * @param configPath Path to the config file.
     * @param workingDirectory Project directory. Defaults to the current working directory.
     */
    fun loadConfig(
        configPath: Path,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        configOrigin: ConfigOrigin = ConfigOrigin.LOCAL,
        invocation: Invocation = Invocation.CLI,
    ): Config {
        // Parsing and validation happen in loadValidatedConfig, and any exception it throws
        // escapes before a Config is built.
        val rawConfig = LintConfigLoader.loadValidatedConfig(configPath)
        return Config(
            configPath = configPath,
            workingDirectory = workingDirectory,
            profiledConfig = rawConfig,
            configOrigin = configOrigin,
            invocation = invocation,
        )
    }

    /**
     * Resolves a config repository and returns the resolved config file path without parsing it.
     *
     * @param configRepoUrl Repository URL for the config repo.
     * @param configRepoToken Optional token used for access to the remote repository.
     * @param workingDirectory Directory where `.ralraro-linter/` cache lives. Defaults to cwd.
     * @param branch Branch to fetch.
     */
    fun resolveConfigPath(
        configRepoUrl: String,
        repoRelativeConfigPath: String? = null,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null,
    ): Path {
        // Keeps only the resolved file path and drops the branch, commit and change flag, so the
        // config is never parsed here.
        return resolveRepository(
            configRepoUrl = configRepoUrl,
            repoRelativeConfigPath = repoRelativeConfigPath,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
            branch = branch,
        ).configPath
    }

    fun loadRepositoryConfig(
        configRepoUrl: String,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null,
    ): ResolvedRepositoryConfig {
        // No repo-relative path is passed, so the config file location is left to
        // GitConfigRepo.load.
        val resolution = resolveRepository(
            configRepoUrl = configRepoUrl,
            repoRelativeConfigPath = null,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
            branch = branch,
        )
        val config = loadConfig(
            configPath = resolution.configPath,
            workingDirectory = workingDirectory,
            configOrigin = ConfigOrigin.CENTRAL_REPOSITORY,
            invocation = Invocation.LINT_SERVER,
        )
        // The path is made relative to the checkout. For example, repoDirectory
        // /w/.ralraro-linter/x and configPath /w/.ralraro-linter/x/conf/lint.yaml give
        // "conf/lint.yaml".
        return ResolvedRepositoryConfig(
            config = config,
            branch = resolution.branch,
            commitSha = resolution.commitSha,
            configPath = resolution.repoDirectory.relativize(resolution.configPath).toString(),
        )
    }

    /**
     * Looks up checkouts in the same .ralraro-linter folder that resolveRepository uses, with
     * results keyed by repository and branch pairs.
     */
    fun findCachedRepositoryBranches(
        branchesByRepository: Map<String, Set<String>>,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Map<Pair<String, String>, Set<Path>> =
        GitConfigRepo.collectCheckoutsByRepo(branchesByRepository, workingDirectory.resolve(".ralraro-linter"))

    /**
     * This overload deletes explicit directories, such as the path sets returned by
     * findCachedRepositoryBranches, and passes on GitConfigRepo's Boolean.
     */
    fun deleteCachedRepositoryBranch(directories: Set<Path>): Boolean = GitConfigRepo.deleteAllPaths(directories)

    /**
     * This overload deletes by repository URL and branch inside the cache folder instead of by
     * explicit paths.
     */
    fun deleteCachedRepositoryBranch(
        configRepoUrl: String,
        branch: String,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
    ): Unit = GitConfigRepo.deleteCheckout(configRepoUrl, branch, workingDirectory.resolve(".ralraro-linter"))

    /**
     * An explicit branch wins, and only a null branch makes a remote call for the default, using
     * the optional token.
     */
    fun resolveRepositoryBranch(
        configRepoUrl: String,
        configRepoToken: String? = null,
        branch: String? = null,
    ): String = branch ?: GitConfigRepo.getDefaultBranch(configRepoUrl, configRepoToken)

    /**
     * Resolves a config repository and returns the loaded config only when the checkout changed.
     *
     * A null return means the checkout did not change.
     */
    fun refreshConfig(
        configRepoUrl: String,
        configRepoToken: String? = null,
        workingDirectory: Path = Path.of("").toAbsolutePath(),
        branch: String? = null,
    ): Config? {
        val resolution = resolveRepository(
            configRepoUrl = configRepoUrl,
            repoRelativeConfigPath = null,
            configRepoToken = configRepoToken,
            workingDirectory = workingDirectory,
            branch = branch,
        )

        // An unchanged checkout skips reloading so callers keep their current Config, and only a
        // changed one is parsed and validated again.
        if (!resolution.changed) return null
        return loadConfig(
            configPath = resolution.configPath,
            workingDirectory = workingDirectory,
            configOrigin = ConfigOrigin.CENTRAL_REPOSITORY,
            invocation = Invocation.LINT_SERVER,
        )
    }

    /**
     * Every cached checkout lives under <workingDirectory>/.ralraro-linter. The cache lookup and
     * delete methods resolve the same folder, so all of them must change together.
     */
    private fun resolveRepository(
        configRepoUrl: String,
        repoRelativeConfigPath: String?,
        configRepoToken: String?,
        workingDirectory: Path,
        branch: String?,
    ): RemoteConfigResolution =
        GitConfigRepo.load(
            url = configRepoUrl,
            configPath = repoRelativeConfigPath,
            worktreeRoot = workingDirectory.resolve(".ralraro-linter"),
            token = configRepoToken,
            branch = branch,
        )

    /**
     * Lints a specification and returns the JSON-serialized report.
     *
     * @param request The lint request containing the spec.
     * @param config A validated [Config] obtained via [loadConfig].
     * @return JSON-formatted lint report string.
     */
    fun lint(
        request: LintRequest,
        config: Config,
    ): String = renderJsonReport(request, openapiLintResult(request, config))

    fun lintForServer(
        request: LintRequest,
        config: Config,
        maxSpecSizeCodePoints: Int = DEFAULT_MAX_SPEC_SIZE_CODE_POINTS,
    ): LintOutcome {
        // Unlike openapiLintResult, this call enforces a size limit and reports INVALID or
        // UNSUPPORTED specs as their own outcomes instead of a report.
        val outcome = SpecLinter.lintDocument(
            content = request.source,
            name = request.sourcePath,
            context = config.forProfile(request.profile),
            maxSize = maxSpecSizeCodePoints,
        )
        return when (outcome.failure) {
            SpecFailureKind.INVALID -> LintOutcome.InvalidSpecification
            SpecFailureKind.UNSUPPORTED -> LintOutcome.UnsupportedSpecification
            // A null failure kind means a result exists, and this JSON includes specPath, which
            // lint() leaves out.
            null -> LintOutcome.Report(
                json = renderJsonReport(request, outcome.result, specPath = request.sourcePath),
                result = outcome.result,
            )
        }
    }

    /**
     * specPath defaults to null, so lint() renders without it and only lintForServer supplies the
     * sourcePath.
     */
    private fun renderJsonReport(
        request: LintRequest,
        result: LintResult,
        specPath: String? = null,
    ): String =
        LintReportWriter.format(
            result = result,
            format = OutputFormat.json,
            options = FormatOptions(
                sourceContents = mapOf(request.sourcePath to request.source),
                specPath = specPath,
            ),
        )

    /**
     * Runs without lintForServer's size limit; lint() builds on it, and callers can use it
     * directly for the raw LintResult.
     */
    fun openapiLintResult(
        request: LintRequest,
        config: Config,
    ): LintResult =
        SpecLinter.lintContent(
            content = request.source,
            name = request.sourcePath,
            context = config.forProfile(request.profile),
        )
}
