/*
 * Loads linter configurations from config repositories and keeps them cached in a ConfigStore.
 * Callers go through loadConfig, which resolves the branch (store override first, then
 * branchResolver) and, when no branch was given, memoizes per sanitized URL through
 * store.getOrLoad. Each load for a resolved key runs inside store.runGuarded and is bracketed by
 * beginRefresh and endRefresh before committing. The background methods reconcile cached branch
 * checkouts under repoDir and reload every stored key.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.RalraroLinter
import io.ralraro.linter.internal.gitconfig.stripUserInfo
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * branchResolver takes (repoUrl, configurationPath, branch) and returns the branch name to load;
 * it defaults to RalraroLinter.resolveRepositoryBranch and can be replaced.
 */
internal class RepoConfigRefresher(
    private val store: ConfigStore,
    private val repoDir: Path,
    private val branchResolver: (String, String?, String?) -> String = { repoUrl, configurationPath, branch ->
        RalraroLinter.resolveRepositoryBranch(repoUrl, configurationPath, branch)
    },
) {
    // Serves the cached value when store.lookup finds one for the key and userInfo, and loads from
    // the repository only on a miss.
    public fun loadConfig(
        repoUrl: String,
        branch: String?,
        configurationPath: String?,
    ): CachedLinterConfig {
        // A malformed URL throws URISyntaxException here, before any store access.
        val uri = URI(repoUrl)
        val sanitized = sanitizeUri(uri)
        // Falls back to the user info embedded in the URL.
        val userInfo = configurationPath ?: uri.rawUserInfo
        return resolveWith(repoUrl, sanitized, branch, configurationPath) {
            refreshForUri(uri, userInfo, repoUrl, configurationPath, branch, it)
        }
    }

    public fun refreshCachedBranches() {
        // Returns at once when nothing is cached, so findCachedRepositoryBranches is never called
        // with an empty map.
        val cachedKeys =
            store.cachedKeys()
                .ifEmpty { return }
        // Groups keys by URL into branch sets; keys (a, main), (a, dev), (b, main) become {a:
        // {main, dev}, b: {main}}.
        val linterBranches = cachedKeys
            .groupBy({ it.repositoryUrl }, { it.branch })
            .mapValues { it.value.toSet() }
            .let { RalraroLinter.findCachedRepositoryBranches(it, repoDir) }
        // store.updateBranches receives every cached key and a predicate that deletes that key's
        // checkout paths on disk.
        store.updateBranches(cachedKeys) { deleteBranchFor(linterBranches, it) }
    }

    public fun refreshAllRepositories() {
        // Each key is refreshed on its own; refreshKey catches ordinary exceptions, so one failing
        // repository does not stop the rest.
        store.allKeys().forEach(::refreshKey)
    }

    public fun getConfigs(): List<CachedConfigMetadata> = store.cachedConfigs()

    // Unlike the other overload, this always reloads from the repository instead of consulting
    // store.lookup first, and lets the caller pass userInfo explicitly.
    public fun loadConfig(
        repoUrl: String,
        branch: String?,
        configurationPath: String?,
        userInfo: String? = configurationPath ?: URI(repoUrl).rawUserInfo,
    ): CachedLinterConfig {
        val uri = URI(repoUrl)
        val sanitized = sanitizeUri(uri)
        return resolveWith(repoUrl, sanitized, branch, configurationPath) {
            resolveAndLoad(uri, repoUrl, configurationPath, userInfo, branch, it)
        }
    }

    // resolve is a deferred lambda, so the override lookup and branchResolver run only when
    // resolveValue is invoked.
    private fun <T : Any> resolveWith(
        repoUrl: String,
        sanitized: String,
        branch: String?,
        configurationPath: String?,
        load: (String) -> T,
    ): T =
        {
            store.findOverride(sanitized, branch)
                ?: branchResolver(repoUrl, configurationPath, branch)
        }.let { resolve ->
            val resolveValue = { load(resolve()) }
            // Only branchless requests are memoized by sanitized URL; an explicit branch always
            // resolves and loads.
            if (branch == null) store.getOrLoad(sanitized, resolveValue) else resolveValue()
        }

    private fun refreshKey(key: ConfigRepositoryCacheKey) {
        // A URL without a host logs an empty configHost rather than failing.
        val fields = mapOf("configHost" to (URI(key.repositoryUrl).host ?: ""))
        store.runGuarded(key) {
            // A key with no current value in the store is skipped.
            val value = store.currentFor(key) ?: return@runGuarded
            if (!value.isStale) {
                EventLog.logDebug("config", "config.refresh_started", fields + ("outcome" to "started"))
                try {
                    loadConfigFor(key.repositoryUrl, value.acceptedToken, value.acceptedToken, false, key, key.branch, false)
                    EventLog.logDebug("config", "config.refresh_succeeded", fields + ("outcome" to "success"))
                } catch (e: CancellationException) {
                    // Rethrown so cancellation propagates instead of being logged as a refresh
                    // failure.
                    throw e
                } catch (e: Exception) {
                    // A failure is logged twice, at info level with the exception type and at
                    // error level with the exception itself, and is then swallowed.
                    EventLog.logInfo("config", "config.refresh_failed", fields + mapOf("outcome" to "failure", "exceptionType" to e.javaClass.name))
                    EventLog.logError("config", "config.refresh_failed", fields + mapOf("stage" to "background_refresh", "outcome" to "failure"), e)
                }
            }
        }
    }

    private fun loadConfigFor(repoUrl: String, configurationPath: String?, userInfo: String?, force: Boolean, key: ConfigRepositoryCacheKey, branch: String, useFallback: Boolean = true): CachedLinterConfig {
        // The generation from beginRefresh is passed to commit and to endRefresh, which runs in
        // finally even when loading throws.
        val generation = store.beginRefresh(key)
        try {
            // Non-cancellation errors are recorded on the key through recordFailure and then
            // rethrown to the caller.
            try {
                val loaded = RalraroLinter.loadRepositoryConfig(repoUrl, configurationPath, repoDir, branch)
                // If commit returns false, the freshly built value is returned; otherwise the
                // result is store.lastGood when useFallback is set, or store.currentFor when it is
                // not, falling back to built when either is null.
                return CachedLinterConfig(loaded.config, userInfo, loaded.commitSha, loaded.branch, loaded.configPath).let { built -> if (!store.commit(key, built, force, generation)) built else if (useFallback) store.lastGood(key) ?: built else store.currentFor(key) ?: built }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { store.recordFailure(key, "Configuration refresh failed."); throw e }
        } finally {
            store.endRefresh(key, generation)
        }
    }

    // A null result from stripUserInfo becomes an IllegalArgumentException with the authority
    // message.
    private fun sanitizeUri(uri: URI): String = requireNotNull(uri.stripUserInfo()?.toString()) { "Config repository URL must have a valid authority." }

    private fun refreshForUri(uri: URI, userInfo: String?, repoUrl: String, configurationPath: String?, branch: String?, resolvedBranch: String): CachedLinterConfig {
        // A null key from endpointOf for the URL and resolved branch fails the request with
        // IllegalArgumentException.
        val key = requireNotNull(endpointOf(uri, resolvedBranch)) { "Config repository URL must have a valid authority." }
        return store.runGuarded(key) { cachedConfig(key, userInfo, repoUrl, configurationPath, branch, resolvedBranch) }
    }

    // force is true only for branchless requests, which are the ones memoized in resolveWith.
    private fun cachedConfig(key: ConfigRepositoryCacheKey, userInfo: String?, repoUrl: String, configurationPath: String?, branch: String?, resolvedBranch: String): CachedLinterConfig = store.lookup(key, userInfo) ?: loadConfigFor(repoUrl, configurationPath, userInfo, branch == null, key, resolvedBranch)

    private fun resolveAndLoad(uri: URI, repoUrl: String, configurationPath: String?, userInfo: String?, branch: String?, resolvedBranch: String): CachedLinterConfig {
        val key = requireNotNull(endpointOf(uri, resolvedBranch)) { "Config repository URL must have a valid authority." }
        return store.runGuarded(key) {
            loadConfigFor(repoUrl, configurationPath, userInfo, branch == null, key, resolvedBranch)
        }
    }

    // A key whose (url, branch) pair is absent from the map passes an empty set to
    // deleteCachedRepositoryBranch.
    private fun deleteBranchFor(map: Map<Pair<String, String>, Set<Path>>, key: ConfigRepositoryCacheKey): Boolean =
        RalraroLinter.deleteCachedRepositoryBranch(map[key.repositoryUrl to key.branch].orEmpty())
}
