/*
 * Bundles a linter Config with its commit SHA, branch and path; the defaults mark it fresh with no
 * recorded refresh failure.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.linter.api.Config
import java.time.Instant

data class CachedLinterConfig(
    val config: Config,
    val acceptedToken: String?,
    val commitSha: String,
    val branch: String,
    val configPath: String,
    val isStale: Boolean = false,
    val lastRefreshFailure: String? = null,
    val lastRefreshFailureAt: Instant? = null,
)
