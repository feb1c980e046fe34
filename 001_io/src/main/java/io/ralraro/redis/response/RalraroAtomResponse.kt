/*
 * Maps a response that carries only a type tag and no value.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

data class RalraroAtomResponse(
    @SerializedName("type") var type: String
)
