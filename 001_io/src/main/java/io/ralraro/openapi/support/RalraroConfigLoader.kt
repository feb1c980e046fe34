package io.ralraro.openapi.support

// Program object missing from the parts: io.ralraro.openapi.support.RalraroConfigLoader (written from its callers).
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

object RalraroConfigLoader {
    /** The config of the config file in use, or the defaults when there is none. */
    fun loadRalraroConfig(configFilePath: String = Configuration.configFilePath): RalraroConfig =
        loadRalraroConfigIfAvailableElseDefault(configFilePath)

    /** A YAML writer giving block style, as specifications are written by hand. */
    fun createYaml(): Yaml {
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
            indent = 2
        }
        return Yaml(options)
    }
}
