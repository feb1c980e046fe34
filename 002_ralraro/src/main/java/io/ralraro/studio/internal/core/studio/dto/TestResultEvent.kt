/*
 * Holds one tested operation's path, method, response code, coverage and content types as a
 * serializable event with several renamed keys.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The names cross: exercised is written under the key result, while result goes out as _result.
 */
@Serializable
data class TestResultEvent(
    val type: String = "TestResultEvent",
    val coverage: Int,
    val path: String,
    val method: String,
    val response: Int,
    val remark: String,
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String,
    @SerialName("_requestContentType")
    val requestContentType: String?,
    @SerialName("_responseContentType")
    val responseContentType: String?
)
