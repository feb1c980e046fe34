/*
 * Jackson-bound argument naming the mock to stop by its single required mockId.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StopMockServerArgs @JsonCreator constructor(
    @param:JsonProperty("mockId")
    @field:JsonProperty("mockId")
    val mockId: String,
)
