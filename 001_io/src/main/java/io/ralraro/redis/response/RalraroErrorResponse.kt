/*
 * Maps an error response as a type tag plus a message string.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

data class RalraroErrorResponse(
    @SerializedName("type") var type: String,
    @SerializedName("value") var value: String
)
