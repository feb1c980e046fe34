/*
 * Maps a type tag and a JSON value array of string responses.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

class ListResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var items: Array<RalraroStringResponse>
}
