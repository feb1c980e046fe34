// Stand-in for the missing shared library: io.ralraro.stub.RalraroConfigSource (written from its callers).
package io.ralraro.stub

import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault

/** Where a stub takes its configuration from: a config file, a config already loaded, or none (defaults). */
sealed class RalraroConfigSource {
    abstract val configFilePath: String?
    abstract fun load(): RalraroConfig

    data class FromFile(override val configFilePath: String) : RalraroConfigSource() {
        override fun load(): RalraroConfig = loadRalraroConfigIfAvailableElseDefault(configFilePath)
    }

    data class FromConfig(val config: RalraroConfig) : RalraroConfigSource() {
        override val configFilePath: String? get() = null
        override fun load(): RalraroConfig = config
    }

    object None : RalraroConfigSource() {
        override val configFilePath: String? get() = null
        override fun load(): RalraroConfig = RalraroConfig()
    }

    companion object {
        val none: RalraroConfigSource get() = None
        fun fromConfigFile(path: String): RalraroConfigSource = FromFile(path)
        fun fromPath(path: String?): RalraroConfigSource = if (path == null) None else FromFile(path)
        fun fromConfigObject(config: RalraroConfig): RalraroConfigSource = FromConfig(config)
        fun fromConfig(config: RalraroConfig): RalraroConfigSource = FromConfig(config)
    }
}
