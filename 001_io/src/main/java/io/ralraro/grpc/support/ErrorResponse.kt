/*
 * Holds an error code and message that Jackson maps under those JSON names.
 */
package io.ralraro.grpc.support

import com.fasterxml.jackson.annotation.JsonProperty

data class ErrorResponse(
    @JsonProperty("errorCode")
    val errorCode: Int,
    @JsonProperty("errorMessage")
    val errorMessage: String
)
