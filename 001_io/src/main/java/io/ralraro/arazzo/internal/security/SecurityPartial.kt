/*
 * Holds a security profile read from JSON in which every auth section may be absent, and turns it
 * into a SecurityConfig. merge layers this profile over another one, and complete converts
 * whatever sections are present. complete never looks at parentProfileName, so values from a
 * parent profile only appear if merge has already been applied.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.auth.SecurityConfig
import io.ralraro.arazzo.internal.profile.PartialProfile

/**
 * Each property is bound on both the field and the constructor parameter. Nulls.FAIL makes an
 * explicit JSON null fail deserialization, while a missing key keeps the null default.
 */
data class SecurityPartial(
    @field:JsonProperty("extends")
    @param:JsonProperty("extends")
    @param:JsonSetter(nulls = Nulls.FAIL)
    override val parentProfileName: String? = null,
    @field:JsonProperty("oauth2")
    @param:JsonProperty("oauth2")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val oauth2: OAuth2Partial? = null,
    @field:JsonProperty("bearer")
    @param:JsonProperty("bearer")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val bearer: CredentialSource? = null,
    @field:JsonProperty("basic")
    @param:JsonProperty("basic")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val basic: BasicAuthPartial? = null,
    @field:JsonProperty("apiKey")
    @param:JsonProperty("apiKey")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val apiKey: CredentialSource? = null,
    @field:JsonProperty("mtls")
    @param:JsonProperty("mtls")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val mtls: HttpsPartial? = null,
) : PartialProfile<SecurityConfig, SecurityPartial> {

    // Values set on this profile win over the other's; the merged result has no parent profile.
    override fun merge(other: SecurityPartial): SecurityPartial {
        // A section present on both sides is merged by that section's own merge; a section present
        // on only one side is taken as it is.
        val mergedMtls = when {
            mtls == null -> other.mtls
            other.mtls == null -> mtls
            else -> mtls.merge(other.mtls)
        }
        val mergedOauth2 = when {
            oauth2 == null -> other.oauth2
            other.oauth2 == null -> oauth2
            else -> oauth2.merge(other.oauth2)
        }
        val mergedBasic = when {
            basic == null -> other.basic
            other.basic == null -> basic
            else -> basic.merge(other.basic)
        }
        // bearer and apiKey have no merge here, so this profile's value replaces the other's as a
        // whole.
        val mergedBearer = bearer ?: other.bearer
        val mergedApiKey = apiKey ?: other.apiKey
        return copy(
            parentProfileName = null,
            oauth2 = mergedOauth2,
            bearer = mergedBearer,
            basic = mergedBasic,
            apiKey = mergedApiKey,
            mtls = mergedMtls,
        )
    }

    /**
     * Absent sections stay null in the result. bearer and apiKey pass through unchanged, while the
     * other sections are converted.
     */
    override fun complete(): SecurityConfig {
        val httpsConfig = mtls?.toHttpsConfiguration()
        val oauth2 = oauth2?.build()
        return SecurityConfig(
            httpsConfig,
            oauth2,
            basic?.toBasicAuthCredentials(),
            bearer,
            apiKey,
        )
    }
}
