/*
 * Declares the two credential source shapes that Jackson reads from configuration, with the type
 * name as a wrapper key, as in {"env": "API_TOKEN"} or {"vault": {"secretKey": "db", "field":
 * "/password"}}.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.annotation.Nulls

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes(
    JsonSubTypes.Type(value = CredentialSource.EnvironmentSource::class, name = "env"),
    JsonSubTypes.Type(value = CredentialSource.VaultSource::class, name = "vault"),
)
sealed interface CredentialSource {
    /**
     * The delegating creator together with JsonValue makes the variable name a bare JSON string
     * when reading and when writing.
     */
    data class EnvironmentSource @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        @get:JsonValue val variableName: String,
    ) : CredentialSource

    /**
     * Omitting field leaves it null, which means the whole secret is used; an explicit JSON null
     * is rejected by Nulls.FAIL.
     */
    data class VaultSource(
        @field:JsonProperty("secretKey") @param:JsonProperty("secretKey") val secretKey: String,
        @field:JsonProperty("field") @param:JsonProperty("field") @param:JsonSetter(nulls = Nulls.FAIL) val field: String? = null,
    ) : CredentialSource
}
