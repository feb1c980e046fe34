/*
 * Jackson-mapped asyncapi operation naming its action, channel and operation; the protocol
 * property defaults to "asyncapi".
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class AsyncApiOperation(
    @JsonProperty("protocol") override val protocol: String = "asyncapi",
    @JsonProperty("action") val action: String,
    @JsonProperty("channel") val channel: String,
    @JsonProperty("operation") val operation: String
) : Operation
