/*
 * Holds a resolved config map, its validation contexts, and a flag for spec-level servers.
 */
package io.ralraro.async.internal.config

import io.ralraro.core.config.v3.ValidationContext

internal data class ResolvedAsyncConfig(
    val config: Map<String, Any>,
    val context: ValidationContext,
    val serversContext: ValidationContext,
    val specLevelServers: Boolean,
)
