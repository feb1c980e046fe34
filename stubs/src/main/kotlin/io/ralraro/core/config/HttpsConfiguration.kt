// Stand-in for the missing shared library: io.ralraro.core.config.HttpsConfiguration, KeyStoreConfiguration
// (written from their callers).
package io.ralraro.core.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/** A key store given by file or directory, with its password and key alias. */
sealed class KeyStoreConfiguration {
    abstract val password: String?
    abstract val alias: String?

    data class FileBasedConfig(val file: String, override val password: String? = null, override val alias: String? = null) : KeyStoreConfiguration()
    data class DirectoryBasedConfig(val directory: String, override val password: String? = null, override val alias: String? = null) : KeyStoreConfiguration()
    data class PartialConfig(override val password: String? = null, override val alias: String? = null) : KeyStoreConfiguration()

    /** This configuration with the values set in [other] taking precedence. */
    fun overrideWith(other: KeyStoreConfiguration): KeyStoreConfiguration {
        val password = other.password ?: this.password
        val alias = other.alias ?: this.alias
        return when (other) {
            is FileBasedConfig -> FileBasedConfig(other.file, password, alias)
            is DirectoryBasedConfig -> DirectoryBasedConfig(other.directory, password, alias)
            is PartialConfig -> when (this) {
                is FileBasedConfig -> FileBasedConfig(file, password, alias)
                is DirectoryBasedConfig -> DirectoryBasedConfig(directory, password, alias)
                is PartialConfig -> PartialConfig(password, alias)
            }
        }
    }
}

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class HttpsConfiguration(
    val keyStore: KeyStoreConfiguration? = null,
    val keyStorePassword: String? = null
)
