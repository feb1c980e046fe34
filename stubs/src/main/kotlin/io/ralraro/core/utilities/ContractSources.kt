// Stand-in for the missing shared library: io.ralraro.core.utilities ContractPathData, ContractSourceEntry,
// ContractSource (LocalFileSystemSource, GitRepo, GitMonoRepo), contractFilePathsFrom, contractStubPaths,
// exitIfAnyDoNotExist (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.RalraroConfig
import io.ralraro.core.SourceProvider
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.git.SystemGit
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import java.io.File

/** A specification found through the config: [path] is its canonical path, [baseDir] the folder it was found under. */
data class ContractPathData(
    val baseDir: String,
    val path: String,
    val provides: String? = null,
    val specificationPath: String? = null,
    val baseUrl: String? = null,
    val port: Int? = null,
    val exampleDirPaths: List<String>? = null,
)

/** One specification listed under a source in the config, with the settings given beside it. */
data class ContractSourceEntry(
    val path: String,
    val baseUrl: String? = null,
    val port: Int? = null,
    val exampleDirPaths: List<String>? = null,
)

/** Where the config's specifications come from, and the ones it lists to test and to mock. */
interface ContractSource {
    val testContracts: List<ContractSourceEntry>
    val stubContracts: List<ContractSourceEntry>

    /** The specifications [selector] picks, found on disk (cloned into [workingDirectory] first for a git source). */
    fun loadContracts(
        selector: (ContractSource) -> List<ContractSourceEntry>,
        workingDirectory: String,
        configFilePath: String,
    ): List<ContractPathData>
}

private fun configDirectoryOf(configFilePath: String): File =
    File(configFilePath).absoluteFile.parentFile ?: File(".").absoluteFile

private fun pathData(baseDir: File, entry: ContractSourceEntry): ContractPathData {
    val file = File(entry.path).let { if (it.isAbsolute) it else File(baseDir, entry.path) }
    return ContractPathData(
        baseDir = baseDir.path,
        path = file.canonicalPath,
        specificationPath = entry.path,
        baseUrl = entry.baseUrl,
        port = entry.port,
        exampleDirPaths = entry.exampleDirPaths,
    )
}

/** Specifications on the local file system, under [directory] (relative to the config file's folder). */
class LocalFileSystemSource(
    val directory: String = ".",
    override val testContracts: List<ContractSourceEntry> = emptyList(),
    override val stubContracts: List<ContractSourceEntry> = emptyList(),
) : ContractSource {
    override fun loadContracts(
        selector: (ContractSource) -> List<ContractSourceEntry>,
        workingDirectory: String,
        configFilePath: String,
    ): List<ContractPathData> {
        val base = File(directory).let { if (it.isAbsolute) it else File(configDirectoryOf(configFilePath), directory) }
        return selector(this).map { pathData(base, it) }
    }
}

/** Specifications in the git repository that holds the config file. */
class GitMonoRepo(
    override val testContracts: List<ContractSourceEntry> = emptyList(),
    override val stubContracts: List<ContractSourceEntry> = emptyList(),
) : ContractSource {
    override fun loadContracts(
        selector: (ContractSource) -> List<ContractSourceEntry>,
        workingDirectory: String,
        configFilePath: String,
    ): List<ContractPathData> {
        val configDirectory = configDirectoryOf(configFilePath)
        val git = SystemGit(configDirectory.path)
        val root = if (git.workingDirectoryIsGitRepo()) File(git.gitRoot()) else configDirectory
        return selector(this).map { pathData(root, it) }
    }
}

/**
 * Specifications in another git repository: cloned into `<workingDirectory>/repos/<name>` on first use,
 * pulled afterwards, and switched to [branchName] when one is given.
 */
class GitRepo(
    val gitRepositoryURL: String,
    val branchName: String? = null,
    override val testContracts: List<ContractSourceEntry> = emptyList(),
    override val stubContracts: List<ContractSourceEntry> = emptyList(),
) : ContractSource {
    private val repoName: String
        get() = gitRepositoryURL.trimEnd('/').substringAfterLast('/').removeSuffix(".git").ifBlank { "repo" }

    override fun loadContracts(
        selector: (ContractSource) -> List<ContractSourceEntry>,
        workingDirectory: String,
        configFilePath: String,
    ): List<ContractPathData> {
        val selected = selector(this)
        if (selected.isEmpty()) return emptyList()

        val reposDirectory = File(workingDirectory).let { if (it.isAbsolute) it else File(configDirectoryOf(configFilePath), workingDirectory) }
            .resolve("repos")
        val repoDirectory = reposDirectory.resolve(repoName)
        val git = if (SystemGit(repoDirectory.path).workingDirectoryIsGitRepo()) {
            logger.log("Updating $gitRepositoryURL in ${repoDirectory.path}")
            SystemGit(repoDirectory.path).pull()
        } else {
            logger.log("Cloning $gitRepositoryURL into ${repoDirectory.path}")
            reposDirectory.mkdirs()
            SystemGit(reposDirectory.path).clone(gitRepositoryURL, repoDirectory)
        }
        branchName?.takeIf { it.isNotBlank() }?.let { git.checkout(it) }
        return selected.map { pathData(repoDirectory, it) }
    }
}

private fun entriesOf(configs: List<SpecExecutionConfig>?): List<ContractSourceEntry> =
    configs.orEmpty().flatMap { config ->
        when (config) {
            is SpecExecutionConfig.StringValue -> listOf(ContractSourceEntry(config.value))
            is SpecExecutionConfig.ObjectValue.FullUrl -> config.specs.map { ContractSourceEntry(it, baseUrl = config.baseUrl) }
            is SpecExecutionConfig.ObjectValue.PartialUrl -> config.specs.map {
                val baseUrl = config.host?.let { host -> "http://$host${config.port?.let { port -> ":$port" } ?: ""}${config.basePath.orEmpty()}" }
                ContractSourceEntry(it, baseUrl = baseUrl, port = config.port)
            }
            // the `config` map's baseUrl, host, port and basePath read as those of the object forms
            is SpecExecutionConfig.ConfigValue -> with(config.config) {
                entriesOf(listOf(get("baseUrl")?.let { SpecExecutionConfig.ObjectValue.FullUrl(it.toString(), config.specs) }
                    ?: SpecExecutionConfig.ObjectValue.PartialUrl(get("host")?.toString(), get("port")?.toString()?.toIntOrNull(), get("basePath")?.toString(), config.specs)))
            }
        }
    }

/**
 * The sources of [config] as [ContractSource]s. With [useCurrentBranchForCentralRepo], a git source
 * whose matchBranch is not off uses the branch currently checked out here instead of its configured one.
 */
fun contractSourcesFrom(config: RalraroConfig, useCurrentBranchForCentralRepo: Boolean = false): List<ContractSource> =
    config.sources.map { source ->
        val test = entriesOf(source.test)
        val stub = entriesOf(source.stub)
        val repository = source.repository
        when {
            source.provider == SourceProvider.git && repository != null -> {
                val branch = if (useCurrentBranchForCentralRepo && source.matchBranch != false)
                    runCatching { SystemGit(".").currentBranch() }.getOrNull() ?: source.branch
                else source.branch
                GitRepo(repository, branch, test, stub)
            }
            source.provider == SourceProvider.git -> GitMonoRepo(test, stub)
            else -> LocalFileSystemSource(source.directory ?: ".", test, stub)
        }
    }

/** The specifications that [filterInSources] picks from each source of the config at [configFilePath]. */
fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    includeBranchFilters: Boolean = false,
    filterInSources: (ContractSource) -> List<ContractSourceEntry>,
): List<ContractPathData> {
    logger.debug("Loading config file $configFilePath")
    val sources = contractSourcesFrom(loadRalraroConfig(configFilePath), includeBranchFilters)
    return sources.flatMap { it.loadContracts(filterInSources, workingDirectory, configFilePath) }
}

fun contractStubPaths(configFileName: String): List<ContractPathData> =
    contractFilePathsFrom(configFileName, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.stubContracts }

/** Ends the process with a message listing those of [paths] that do not exist, if any. */
fun exitIfAnyDoNotExist(label: String, paths: List<String>) {
    val missing = paths.filterNot { File(it).exists() }
    if (missing.isNotEmpty()) exitWithMessage("$label: ${missing.joinToString(", ")}")
}
