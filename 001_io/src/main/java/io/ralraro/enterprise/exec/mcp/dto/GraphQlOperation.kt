/*
 * Jackson-mapped GraphQL operation given by type and name, whose protocol property defaults to
 * "graphql".
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class GraphQlOperation(
    @JsonProperty("protocol") override val protocol: String = "graphql",
    @JsonProperty("operationType") val operationType: String,
    @JsonProperty("operationName") val operationName: String
) : Operation
