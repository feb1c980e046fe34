/*
 * Holds an integer x and y pair, serialized under the keys "x" and "y".
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class Position(
    @JsonProperty("x")
    val x: Int,
    @JsonProperty("y")
    val y: Int
)
