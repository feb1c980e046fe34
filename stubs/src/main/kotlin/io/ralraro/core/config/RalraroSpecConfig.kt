// Stand-in for the missing shared library: io.ralraro.core.config.RalraroSpecConfig (written from its callers).
package io.ralraro.core.config

/** The settings the config gives one specification: the run-wide [config] and the specification's own ones. */
data class RalraroSpecConfig(val spec: Spec?, val config: Map<String, Any?>) {
    data class Spec(val id: String?, val path: String, val config: Map<String, Any?> = emptyMap())

    /** The run-wide settings overlaid with the specification's own. */
    fun resolvedConfig(): Map<String, Any?> = config + spec?.config.orEmpty()
}
