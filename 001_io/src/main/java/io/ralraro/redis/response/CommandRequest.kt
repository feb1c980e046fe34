/*
 * Holds an operation name and its string parameters, mapped under the same JSON names for both
 * Jackson and Gson.
 */
package io.ralraro.redis.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

class CommandRequest(
    @field:JsonProperty("operation") @SerializedName("operation") val operation: String,
    @field:JsonProperty("params") @SerializedName("params") val params: List<String>
)
