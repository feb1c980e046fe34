package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.config.v2.SpecExecutionConfig

// Adds the spec path to this config unless it is already listed.
internal fun SpecExecutionConfig.addSpec(spec: String): List<SpecExecutionConfig> {
    // An already listed spec returns this unchanged, so repeated calls never add duplicates.
    if (containsSpec(spec, specs())) return listOf(this)
    return when (this) {
        is SpecExecutionConfig.StringValue -> listOf(this, SpecExecutionConfig.StringValue(spec))
        is SpecExecutionConfig.ConfigValue -> listOf(copy(specs = specs + spec))
        is SpecExecutionConfig.ObjectValue.FullUrl -> listOf(copy(specs = specs + spec))
        is SpecExecutionConfig.ObjectValue.PartialUrl -> listOf(copy(specs = specs + spec))
    }
}

// Compares trimmed entries with backslashes normalized to forward slashes.
private fun containsSpec(spec: String, specs: List<String>?): Boolean {
    // A null or empty list never matches.
    if (specs.isNullOrEmpty()) return false
    return specs.any { it.trim().replace('\\', '/') == spec }
}

internal object SpecAppender {
    fun addSpec(config: SpecExecutionConfig, spec: String): List<SpecExecutionConfig> = config.addSpec(spec)
}
