/*
 * Holds a map of named partial profiles and a list of binding entries; Jackson fails
 * deserialization on an explicit JSON null for either field or any element in them.
 */
package io.ralraro.arazzo.internal.profile2

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class ProfileSection<Partial>(
    @param:JsonProperty("profiles")
    @field:JsonProperty("profiles")
    @param:JsonSetter(nulls = Nulls.FAIL, contentNulls = Nulls.FAIL)
    val profiles: Map<String, Partial> = emptyMap(),
    @param:JsonProperty("bindings")
    @field:JsonProperty("bindings")
    @param:JsonSetter(nulls = Nulls.FAIL, contentNulls = Nulls.FAIL)
    val bindings: List<ProfileBindingEntry> = emptyList(),
)
