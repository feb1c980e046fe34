// Stand-in for the missing shared library: io.ralraro.core.KeyData, toKeyData (written from their callers).
package io.ralraro.core

import io.ralraro.core.config.HttpsConfiguration
import io.ralraro.core.config.KeyStoreConfiguration
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.security.KeyStore

/** A loaded key store with the password and alias of the key to present (client certificate for mTLS). */
data class KeyData(
    val keyStore: KeyStore,
    val keyStorePassword: String,
    val keyAlias: String? = null,
    val keyPassword: String = keyStorePassword,
)

private fun loadKeyStore(file: File, password: String): KeyStore {
    if (!file.isFile) throw ContractException("Key store ${file.path} does not exist")
    val type = if (file.extension.lowercase() in listOf("p12", "pfx")) "PKCS12" else KeyStore.getDefaultType()
    return KeyStore.getInstance(type).apply { file.inputStream().use { load(it, password.toCharArray()) } }
}

/**
 * Loads the configured key store: a file, or in a directory the file "<alias or ralraro>-<aliasSuffix>"
 * (.jks or .p12). Null when no key store is configured.
 */
fun HttpsConfiguration.toKeyData(aliasSuffix: String): KeyData? {
    val config = keyStore ?: return null
    val password = config.password ?: keyStorePassword ?: "forgotten"
    val file = when (config) {
        is KeyStoreConfiguration.FileBasedConfig -> File(config.file)
        is KeyStoreConfiguration.DirectoryBasedConfig -> {
            val base = "${config.alias ?: "ralraro"}-$aliasSuffix"
            listOf("jks", "p12", "pfx").map { File(config.directory, "$base.$it") }.firstOrNull { it.isFile }
                ?: throw ContractException("No key store named $base.jks or $base.p12 in ${config.directory}")
        }
        is KeyStoreConfiguration.PartialConfig -> return null
    }
    return KeyData(loadKeyStore(file, password), password, config.alias)
}
