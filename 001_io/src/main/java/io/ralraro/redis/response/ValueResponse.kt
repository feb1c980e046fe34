/*
 * Maps a type tag with an untyped value, which RedisCommand later stringifies.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

class ValueResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var value: Any
}
