/*
 * Serializable event that reports coverage of one workflow step, which by default is fully covered
 * and successful.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In serialized form, the Int exercised uses the key "result" and the String result uses
 * "_result".
 */
@Serializable
data class ArazzoMockServerEvent(
    val type: String = "ArazzoMockServerEvent",
    val coverage: Int = 100,
    val workflow: String,
    val step: String,
    val remark: String = "Covered",
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String = "success",
)
