/*
 * Describes a key store located by a file or a directory, plus alias and password, as a mergeable
 * JSON layer. Merging goes through the core KeyStoreConfiguration: both layers are converted,
 * combined with overrideWith, and the result is mapped back into a KeyStorePartial. That rebuild
 * runs the init check again, so file and directory can never both end up set.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.core.config.KeyStoreConfiguration

data class KeyStorePartial(
    @field:JsonProperty("file")
    @param:JsonProperty("file")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val file: String? = null,
    @field:JsonProperty("directory")
    @param:JsonProperty("directory")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val directory: String? = null,
    @field:JsonProperty("alias")
    @param:JsonProperty("alias")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val alias: String? = null,
    @field:JsonProperty("password")
    @param:JsonProperty("password")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val password: String? = null,
) {
    init {
        // Runs at every construction, including the rebuild inside merge.
        require(file == null || directory == null) { "A key store cannot specify both 'file' and 'directory'" }
    }

    // This key store's settings override those of [other].
    fun merge(other: KeyStorePartial): KeyStorePartial {
        return fromKeyStoreConfiguration(
            other.toKeyStoreConfiguration().overrideWith(this.toKeyStoreConfiguration()),
        )
    }

    fun toKeyStoreConfiguration(): KeyStoreConfiguration {
        return when {
            // File is tested first; for example file "ks.p12" with password "pw" gives
            // FileBasedConfig("ks.p12", "pw", null). With neither file nor directory, only
            // password and alias survive in a PartialConfig.
            file != null -> KeyStoreConfiguration.FileBasedConfig(file, password, alias)
            directory != null -> KeyStoreConfiguration.DirectoryBasedConfig(directory, password, alias)
            else -> KeyStoreConfiguration.PartialConfig(password, alias)
        }
    }

    private fun fromKeyStoreConfiguration(configuration: KeyStoreConfiguration): KeyStorePartial {
        // The when has no else branch, so it covers every KeyStoreConfiguration subtype, and each
        // branch sets at most one of file and directory.
        return when (configuration) {
            is KeyStoreConfiguration.FileBasedConfig -> KeyStorePartial(
                file = configuration.file,
                alias = configuration.alias,
                password = configuration.password,
            )
            is KeyStoreConfiguration.DirectoryBasedConfig -> KeyStorePartial(
                directory = configuration.directory,
                alias = configuration.alias,
                password = configuration.password,
            )
            is KeyStoreConfiguration.PartialConfig -> KeyStorePartial(
                alias = configuration.alias,
                password = configuration.password,
            )
        }
    }
}
