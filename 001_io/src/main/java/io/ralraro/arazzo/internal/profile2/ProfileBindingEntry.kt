/*
 * Jackson wrapper that reads one profile binding from the "binding" key and rejects an explicit
 * JSON null there.
 */
package io.ralraro.arazzo.internal.profile2

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

data class ProfileBindingEntry(
    @param:JsonProperty("binding")
    @field:JsonProperty("binding")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val binding: ProfileBinding
)
