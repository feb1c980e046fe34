/*
 * Opens a PKCS#12 keystore from a file path and checks that the given alias names a private-key
 * entry that carries a certificate chain. It then wraps the loaded store with its alias and both
 * passwords. Callers are meant to go through load, since the constructor itself checks nothing.
 * Every failure surfaces as an IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.nio.file.Files
import java.nio.file.Path
import java.security.Key
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate

internal class TlsKeyMaterial(
    val keyStore: KeyStore,
    val alias: String,
    val keyStorePassword: String,
    val keyPassword: String,
) {
    companion object {
        const val KEYSTORE_PASSWORD_ENV = "RALRARO_TLS_KEYSTORE_PASSWORD"
        const val PRIVATE_KEY_PASSWORD_ENV = "RALRARO_TLS_PRIVATE_KEY_PASSWORD"

        fun load(
            path: String,
            alias: String,
            keyStorePassword: String,
            keyPassword: String,
        ): TlsKeyMaterial {
            val keyStore = KeyStore.getInstance("PKCS12")
            try {
                // Any failure here, whether a missing file, the wrong format or a wrong store
                // password, becomes one message and drops the cause.
                Files.newInputStream(Path.of(path)).use { input ->
                    keyStore.load(input, keyStorePassword.toCharArray())
                }
            } catch (_: Exception) {
                throw IllegalArgumentException("TLS keystore could not be opened. Check --tls-keystore, its PKCS#12 format and password.")
            }
            // The alias is checked for existence before its entry type, so a missing alias and a
            // certificate-only alias each get their own message.
            if (!keyStore.containsAlias(alias)) throw IllegalArgumentException("TLS private-key alias was not found in the keystore.")
            if (!keyStore.isKeyEntry(alias)) throw IllegalArgumentException("TLS alias must identify a private-key entry.")

            val key: Key?
            val chain: Array<Certificate>?
            try {
                // A wrong key password makes getKey throw, which the catch reports.
                key = keyStore.getKey(alias, keyPassword.toCharArray())
                chain = keyStore.getCertificateChain(alias)
            } catch (_: Exception) {
                throw IllegalArgumentException("TLS private key could not be opened. Check $PRIVATE_KEY_PASSWORD_ENV.")
            }
            // A secret-key entry passes isKeyEntry but is rejected here because it is not a
            // PrivateKey, and so is a missing or empty chain.
            if (key !is PrivateKey || chain.isNullOrEmpty()) {
                throw IllegalArgumentException("TLS alias must contain a private key and certificate chain.")
            }

            return TlsKeyMaterial(keyStore, alias, keyStorePassword, keyPassword)
        }
    }
}
