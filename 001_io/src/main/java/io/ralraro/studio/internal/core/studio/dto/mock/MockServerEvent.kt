/*
 * Holds one mock-server event as a kotlinx-serializable record whose defaults describe a fully
 * covered, successful call; callers must supply the path, method, response, content types, match
 * flag and test qualifiers, which are written by a dedicated list serializer.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.studio.internal.core.studio.dto.CtrfTestQualifiersListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys differ from property names: exercised is written as "result" and result as
 * "_result", so a reader of "result" gets the integer, by default 1.
 */
@Serializable
data class MockServerEvent(
    val type: String = "MockServerEvent",
    val coverage: Int = 100,
    val path: String,
    val method: String,
    val response: Int,
    val remark: String = "Covered",
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result: String = "success",
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?,
    @SerialName("_matches") val matches: Boolean?,
    @SerialName("__testQualifiers")
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val testQualifiers: List<CtrfTestQualifiers>,
)
