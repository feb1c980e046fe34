/*
 * Carries optional HTTPS settings from JSON, a nested key store and its password, which merge
 * layer by layer and then convert into the core HttpsConfiguration.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.core.config.HttpsConfiguration

data class HttpsPartial(
    @field:JsonProperty("keyStore")
    @param:JsonProperty("keyStore")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val keyStore: KeyStorePartial? = null,
    @field:JsonProperty("keyStorePassword")
    @param:JsonProperty("keyStorePassword")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val keyStorePassword: String? = null,
) {
    // Values set here take precedence over those of [other]; key stores are merged field by field.
    fun merge(other: HttpsPartial): HttpsPartial = copy(
        keyStore = when {
            // A nested merge runs only when both sides have a key store; otherwise the non-null
            // one, or null, is kept.
            keyStore == null -> other.keyStore
            other.keyStore == null -> keyStore
            else -> keyStore.merge(other.keyStore)
        },
        keyStorePassword = keyStorePassword ?: other.keyStorePassword,
    )

    /**
     * An unset key store stays null here rather than being replaced by a default.
     */
    fun toHttpsConfiguration(): HttpsConfiguration = HttpsConfiguration(
        keyStore = keyStore?.toKeyStoreConfiguration(),
        keyStorePassword = keyStorePassword,
    )
}
