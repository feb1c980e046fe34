/*
 * Describes which context a profile binding applies to, by source, workflow and step, security
 * scheme and scopes, and turns it into a key for messages. Null fields are left out on
 * serialization, and explicit JSON nulls are rejected.
 */
package io.ralraro.arazzo.internal.profile2

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ProfileSelector(
    @param:JsonProperty("source")
    @field:JsonProperty("source")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val source: String? = null,
    @param:JsonProperty("workflow")
    @field:JsonProperty("workflow")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val workflow: String? = null,
    @param:JsonProperty("step")
    @field:JsonProperty("step")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val step: String? = null,
    @param:JsonProperty("scheme")
    @field:JsonProperty("scheme")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val scheme: String? = null,
    @param:JsonProperty("scopes")
    @field:JsonProperty("scopes")
    @param:JsonSetter(nulls = Nulls.FAIL, contentNulls = Nulls.FAIL)
    val scopes: Set<String>? = null,
) {
    /**
     * Step takes precedence over source, then scheme and scopes are appended, with scopes sorted
     * so their order does not change the key; e.g. workflow=w, step=s, scheme=k gives
     * step:w/s|scheme:k.
     */
    fun toKey(): String {
        val context =
            step?.let { "step:$workflow/$step" } ?: source?.let { "source:$it" }
            ?: "default"
        return listOfNotNull(
            context,
            scheme?.let { "scheme:$it" },
            scopes?.let { "scopes:${it.sorted().joinToString(",")}" },
        ).joinToString("|")
    }
}
