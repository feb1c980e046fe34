package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.internal.gitconfig.stripUserInfo
import java.net.URI
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap

/**
 * The cache key of a repository branch: the repository URL without user info, plus the branch.
 * Null when the URL has no usable authority.
 */
internal fun endpointOf(uri: URI, branch: String): ConfigRepositoryCacheKey? =
    uri.stripUserInfo()?.let { ConfigRepositoryCacheKey(it.toString(), branch) }

/**
 * In-memory store of the linter configs loaded by the lint server, one per repository branch.
 *
 * Each key keeps its current config and the last config that loaded successfully. A refresh takes
 * a generation number first; its result is committed only while no later refresh of the same key
 * has begun, unless the commit is forced. A failed refresh marks the current config stale and
 * records the failure, so requests keep using it. Work on one key is serialised by runGuarded.
 */
internal class ConfigStore(
    private val clock: Clock = Clock.systemUTC(),
) {
    private val current = ConcurrentHashMap<ConfigRepositoryCacheKey, CachedLinterConfig>()
    private val lastGood = ConcurrentHashMap<ConfigRepositoryCacheKey, CachedLinterConfig>()
    private val generations = ConcurrentHashMap<ConfigRepositoryCacheKey, Long>()
    private val defaultBranches = ConcurrentHashMap<String, String>()
    private val keyLocks = ConcurrentHashMap<ConfigRepositoryCacheKey, Any>()
    private val urlLocks = ConcurrentHashMap<String, Any>()

    /** Keys that currently hold a config. */
    fun cachedKeys(): List<ConfigRepositoryCacheKey> = current.keys.toList()

    /** Every key the background refresh should reload. */
    fun allKeys(): List<ConfigRepositoryCacheKey> = current.keys.toList()

    /** Drops the given keys for which [delete] reports that their checkout was removed. */
    fun updateBranches(keys: List<ConfigRepositoryCacheKey>, delete: (ConfigRepositoryCacheKey) -> Boolean) {
        keys.forEach { key ->
            runGuarded(key) {
                if (delete(key)) {
                    current.remove(key)
                    lastGood.remove(key)
                }
            }
        }
    }

    fun cachedConfigs(): List<CachedConfigMetadata> =
        current.entries
            .sortedWith(compareBy({ it.key.repositoryUrl }, { it.key.branch }))
            .map { (key, value) ->
                CachedConfigMetadata(
                    repoUrl = key.repositoryUrl,
                    branch = value.branch,
                    commitSha = value.commitSha,
                    configPath = value.configPath,
                    stale = value.isStale,
                    lastRefreshFailure = value.lastRefreshFailure,
                    lastRefreshFailureAt = value.lastRefreshFailureAt,
                )
            }

    /**
     * The branch already resolved for a request that names no branch, so the remote default branch
     * is looked up once per repository. A request naming a branch gets null.
     */
    fun findOverride(repositoryUrl: String, branch: String?): String? =
        if (branch == null) defaultBranches[repositoryUrl] else null

    /** Runs [load] with no other load of the same repository URL running at the same time. */
    fun <T : Any> getOrLoad(repositoryUrl: String, load: () -> T): T =
        synchronized(urlLocks.computeIfAbsent(repositoryUrl) { Any() }) { load() }

    fun <T> runGuarded(key: ConfigRepositoryCacheKey, block: () -> T): T =
        synchronized(keyLocks.computeIfAbsent(key) { Any() }) { block() }

    fun currentFor(key: ConfigRepositoryCacheKey): CachedLinterConfig? = current[key]

    /** The current config of the key, when it was loaded with the same credentials. */
    fun lookup(key: ConfigRepositoryCacheKey, acceptedToken: String?): CachedLinterConfig? =
        current[key]?.takeIf { it.acceptedToken == acceptedToken }

    fun lastGood(key: ConfigRepositoryCacheKey): CachedLinterConfig? = lastGood[key]

    fun beginRefresh(key: ConfigRepositoryCacheKey): Long = generations.merge(key, 1L, Long::plus)!!

    /** Generations only grow, so a finished refresh leaves nothing to undo. */
    fun endRefresh(key: ConfigRepositoryCacheKey, generation: Long) = Unit

    /**
     * Stores a freshly loaded config. Returns false, storing nothing, when a later refresh of the
     * key has begun and [force] is not set. A forced commit comes from a request that named no
     * branch, so the key's branch is also remembered as the repository's default branch.
     */
    fun commit(key: ConfigRepositoryCacheKey, value: CachedLinterConfig, force: Boolean, generation: Long): Boolean {
        if (!force && generations[key] != generation) return false
        current[key] = value
        lastGood[key] = value
        if (force) defaultBranches[key.repositoryUrl] = key.branch
        return true
    }

    /** Marks the key's current config stale with the failure, keeping it in use. */
    fun recordFailure(key: ConfigRepositoryCacheKey, reason: String) {
        current.computeIfPresent(key) { _, value ->
            value.copy(isStale = true, lastRefreshFailure = reason, lastRefreshFailureAt = clock.instant())
        }
    }
}
