/*
 * Maps a string response as a type tag plus a string value.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

data class RalraroStringResponse(
    @SerializedName("type") var type: String,
    @SerializedName("value") var value: String
)
