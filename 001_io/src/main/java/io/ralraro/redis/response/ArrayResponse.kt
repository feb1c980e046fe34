/*
 * Holds a JSON-mapped type tag and an array of typed values.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

class ArrayResponse {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var values: Array<TypedValue>
}
