/*
 * Jackson-mapped profile binding: an optional "when" selector and the profile name under "use". An
 * explicit JSON null for either field fails deserialization, and a null selector is left out when
 * serializing.
 */
package io.ralraro.arazzo.internal.profile2

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ProfileBinding(
    @param:JsonProperty("when")
    @field:JsonProperty("when")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val selector: ProfileSelector? = null,
    @param:JsonProperty("use")
    @field:JsonProperty("use")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val use: String
)
