/*
 * Holds one snapshot of a configuration file's repository location, commit, freshness flag and
 * latest refresh failure.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

data class CachedConfigMetadata(
    val repoUrl: String,
    val branch: String,
    val commitSha: String,
    val configPath: String,
    val stale: Boolean,
    val lastRefreshFailure: String?,
    val lastRefreshFailureAt: Instant? = null
)
