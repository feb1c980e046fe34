/*
 * One array element: a type tag and a value of any JSON shape.
 */
package io.ralraro.redis.response

import com.google.gson.annotations.SerializedName

class TypedValue {
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("value")
    lateinit var value: Any
}
