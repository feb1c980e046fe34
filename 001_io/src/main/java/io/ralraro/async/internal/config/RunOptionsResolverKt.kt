/*
 * Picks the async run-options configuration that applies to a spec, choosing between the global
 * run options and a spec-level override. The result holds the config map to use, the validation
 * context its keys report under, a separate context for the servers list, and whether the servers
 * came from the spec level.
 */
package io.ralraro.async.internal.config

import io.ralraro.core.config.v3.ApplicableProtocolConfig
import io.ralraro.core.config.v3.components.runOptions.IRunOptions
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications

internal fun <T : IRunOptions> ApplicableProtocolConfig<T, RunOptionsSpecifications>.resolve(): ResolvedAsyncConfig {
    return when (this) {
        is ApplicableProtocolConfig.Global<T, *> -> ResolvedAsyncConfig(
            config = runOptions.value.config,
            context = runOptions.context,
            serversContext = runOptions.context,
            specLevelServers = false
        )

        is ApplicableProtocolConfig.Override<T, RunOptionsSpecifications> -> {
            val overrideConfig = specOverride.value.config
            // An empty override map counts as no override, so the global options and their context
            // are used unchanged.
            if (overrideConfig.isEmpty()) {
                ResolvedAsyncConfig(
                    config = runOptions.value.config,
                    context = runOptions.context,
                    serversContext = runOptions.context,
                    specLevelServers = false
                )
            } else if (overrideConfig.containsKey("servers")) {
                // Servers declared in the override win outright, and this is the only branch that
                // sets specLevelServers.
                ResolvedAsyncConfig(
                    config = overrideConfig,
                    context = specOverride.context,
                    serversContext = specOverride.context,
                    specLevelServers = true
                )
            } else if (runOptions.value.config.containsKey("servers")) {
                // The override has no servers, so the global list is borrowed: override {type: x}
                // with global {servers: [s]} gives {type: x, servers: [s]}, and servers errors
                // point at the global context.
                val mergedConfig = overrideConfig + ("servers" to runOptions.value.config.getValue("servers"))
                ResolvedAsyncConfig(
                    config = mergedConfig,
                    context = specOverride.context,
                    serversContext = runOptions.context,
                    specLevelServers = false
                )
            } else {
                ResolvedAsyncConfig(
                    config = overrideConfig,
                    context = specOverride.context,
                    serversContext = specOverride.context,
                    specLevelServers = false
                )
            }
        }
    }
}
