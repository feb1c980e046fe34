// Stand-in for the missing shared library: application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand (written from its callers).
package application.backwardCompatibility

import io.ralraro.core.IFeature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Results
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse
import picocli.CommandLine
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Compares each changed specification of a git repository with its version at the base branch.
 * The specifications checked are the changed files that are specifications of this protocol, those referring to
 * changed files, and those whose externalised examples changed. The base versions are read from a temporary git
 * worktree of the base, so references between files resolve as they were. Exit code 0 when nothing is broken.
 */
abstract class BackwardCompatibilityCheckBaseCommand(
    options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
) : Callable<Int> {
    @CommandLine.Mixin
    var options: BackwardCompatibilityCheckOptions = options

    class BackwardCompatibilityCheckResult(val backwardCompatibilityResult: Results) {
        fun success(): Boolean = backwardCompatibilityResult.success()
    }

    /** A specification with breaking changes, and what the hook said about it. */
    data class ProcessedSpec(
        val specFilePath: String,
        val backwardCompatibilityResult: Results,
        val computedCompatibilityCheckHookResult: Pair<CompatibilityResult, List<OperationUsageResponse>?> = Pair(CompatibilityResult.FAILED, null),
    )

    abstract fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult

    abstract fun getFeatureFromSpecPath(path: String): IFeature

    abstract fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String>

    abstract fun File.isValidFileFormat(): Boolean

    abstract fun File.isValidSpec(): Boolean

    abstract fun File.isExternalisedExample(): Boolean

    /** Regex that finds a reference to the file of this name inside a specification. */
    open fun regexForMatchingReferred(schemaFileName: String): String = Regex.escape(schemaFileName)

    /** Specifications of the repository that refer to one of these files. */
    open fun getSpecsReferringTo(schemaFiles: Set<String>): Set<String> {
        if (schemaFiles.isEmpty()) return emptySet()
        val patterns = schemaFiles.map { Regex(regexForMatchingReferred(File(it).name)) }
        return allFilesInRepo().filter { file ->
            file.path !in schemaFiles && runCatching { file.isValidFileFormat() && file.isValidSpec() }.getOrDefault(false) &&
                runCatching { file.readText() }.getOrDefault("").let { text -> patterns.any { it.containsMatchIn(text) } }
        }.map { it.path }.toSet()
    }

    open fun getRalraroConfig(): RalraroConfig = loadRalraroConfigIfAvailableElseDefault()

    private val gitRoot: File by lazy { File(runGit(File(options.repoDir).canonicalFile, "rev-parse", "--show-toplevel").trim()).canonicalFile }

    override fun call(): Int {
        if (runCatching { gitRoot }.isFailure) {
            logger.log("Backward compatibility check needs a git repository; ${File(options.repoDir).canonicalPath} is not inside one")
            return 1
        }
        val base = baseRef()
        val changedFiles = changedFiles(base)
        val specs = specsToCheck(changedFiles)
        if (specs.isEmpty()) {
            logger.log("No specifications changed against $base; nothing to check")
            return 0
        }

        logger.log("Checking backward compatibility of ${specs.size} specification(s) against $base")
        val worktree = Files.createTempDirectory("ralraro-bcc-").toFile()
        val failed = mutableListOf<ProcessedSpec>()
        var errors = 0
        try {
            try {
                git("worktree", "add", "--detach", worktree.path, base)
            } catch (e: IllegalStateException) {
                logger.log("Could not read the specifications at $base: ${e.message}")
                return 1
            }
            specs.forEachIndexed { index, spec ->
                logger.boundary()
                logger.log("${index + 1}. ${spec.relativeTo(gitRoot).path}")
                when (val outcome = checkSpec(spec, File(worktree, spec.relativeTo(gitRoot).path))) {
                    null -> {}
                    else -> if (outcome.backwardCompatibilityResult.results.isEmpty()) errors++ else failed.add(outcome)
                }
            }
        } finally {
            runCatching { git("worktree", "remove", "--force", worktree.path) }
            worktree.deleteRecursively()
            runCatching { git("worktree", "prune") }
        }

        val verdicts = judge(failed)
        logger.boundary()
        val failures = verdicts.count { it == CompatibilityResult.FAILED } + errors
        logger.log("Backward compatibility: ${specs.size} specification(s) checked, ${specs.size - failures} compatible, $failures incompatible")
        return if (failures == 0) 0 else 1
    }

    /** null when compatible; a ProcessedSpec with empty results when the check could not run. */
    private fun checkSpec(newSpec: File, oldSpec: File): ProcessedSpec? {
        if (!oldSpec.exists()) {
            logger.log("   New specification; nothing to compare with")
            return null
        }
        if (!newSpec.exists()) {
            logger.log("   The specification was deleted; this breaks its consumers")
            return ProcessedSpec(newSpec.path, Results(listOf(io.ralraro.core.Result.Failure("The specification ${newSpec.path} was deleted"))))
        }
        return try {
            val older = getFeatureFromSpecPath(oldSpec.path)
            val newer = getFeatureFromSpecPath(newSpec.path)
            val results = checkBackwardCompatibility(older, newer).backwardCompatibilityResult
            if (results.withoutIgnorableFailures().success()) {
                if (!results.success()) logger.log(results.distinctReport().prependIndent("   "))
                logger.log("   (COMPATIBLE) The changes to this specification are backward compatible")
                null
            } else {
                logger.log(results.distinctReport().prependIndent("   "))
                ProcessedSpec(newSpec.path, results)
            }
        } catch (e: Throwable) {
            logger.log(e, "   Could not check ${newSpec.path}")
            ProcessedSpec(newSpec.path, Results())
        }
    }

    private fun judge(failed: List<ProcessedSpec>): List<CompatibilityResult> {
        if (failed.isEmpty()) return emptyList()
        val hook = application.loadServices(BackwardCompatibilityCheckHook::class.java).firstOrNull()
        if (hook == null) {
            failed.forEach { logger.log("(INCOMPATIBLE) ${it.specFilePath} contains breaking changes") }
            return failed.map { CompatibilityResult.FAILED }
        }
        val centralRepoUrl = runCatching { git("config", "--get", "remote.origin.url").trim() }.getOrDefault("")
        hook.logStartedMessage(failed)
        val verdicts = failed.map { spec ->
            val hookResult = runCatching { hook.check(spec.backwardCompatibilityResult, centralRepoUrl, spec.specFilePath) }
                .getOrElse {
                    logger.debug(it)
                    Pair(CompatibilityResult.Unknown(UnknownReason.UNSPECIFIED), null)
                }
            val (verdict, message) = hook.failedVerdictAndMessage(spec.copy(computedCompatibilityCheckHookResult = hookResult), options.strictMode)
            logger.log("${spec.specFilePath}: $message")
            verdict
        }
        hook.logCompletedMessage()
        return verdicts
    }

    private fun baseRef(): String {
        options.baseBranch?.takeIf { it.isNotBlank() }?.let { return it }
        runCatching { git("symbolic-ref", "--short", "refs/remotes/origin/HEAD").trim() }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        return "HEAD"
    }

    /** Changed files (committed since base, uncommitted and untracked), as canonical paths. */
    private fun changedFiles(base: String): Set<String> {
        val mergeBase = runCatching { git("merge-base", base, "HEAD").trim() }.getOrDefault(base)
        val tracked = git("diff", "--name-only", mergeBase).lines()
        val untracked = git("ls-files", "--others", "--exclude-standard").lines()
        val target = options.targetPath.takeIf { it.isNotBlank() }?.let { File(it).canonicalFile }
        return (tracked + untracked).filter { it.isNotBlank() }
            .map { File(gitRoot, it).canonicalFile }
            .filter { target == null || it.path == target.path || it.path.startsWith(target.path + File.separator) }
            .map { it.path }
            .toSet()
    }

    private fun specsToCheck(changedFiles: Set<String>): List<File> {
        val files = changedFiles.map(::File)
        val changedSpecs = files.filter { file ->
            runCatching { file.isValidFileFormat() && (!file.exists() || file.isValidSpec()) }.getOrDefault(false)
        }.map { it.path }
        val examples = files.filter { file -> file.exists() && runCatching { file.isExternalisedExample() }.getOrDefault(false) }.map { it.path }.toSet()
        val others = changedFiles - changedSpecs.toSet() - examples
        val referring = getSpecsReferringTo(others.filter { File(it).exists() }.toSet())
        val ofExamples = getSpecsOfChangedExternalisedExamples(examples)
        return (changedSpecs + referring + ofExamples).map { File(it).canonicalFile }.distinct().sortedBy { it.path }
    }

    private fun allFilesInRepo(): List<File> =
        (git("ls-files").lines() + git("ls-files", "--others", "--exclude-standard").lines())
            .filter { it.isNotBlank() }.map { File(gitRoot, it).canonicalFile }.filter { it.isFile }

    private fun git(vararg args: String): String = runGit(gitRoot, *args)

    private fun runGit(directory: File, vararg args: String): String {
        val errors = Files.createTempFile("ralraro-git-", ".err").toFile()
        try {
            val process = ProcessBuilder(listOf("git") + args).directory(directory).redirectError(errors).start()
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly()
                throw IllegalStateException("git ${args.joinToString(" ")} timed out")
            }
            if (process.exitValue() != 0) throw IllegalStateException("git ${args.joinToString(" ")} failed: ${errors.readText().trim()}")
            return output
        } finally {
            errors.delete()
        }
    }
}
