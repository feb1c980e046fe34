/*
 * Serializable record of one SOAP mock server hit, keyed by port and SOAP action, whose defaults
 * describe a fully covered, successful call.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.studio.internal.core.studio.dto.CtrfTestQualifiersListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names are swapped: exercised is encoded as result, and result as _result; matches has no
 * default, so callers must pass it even when null.
 */
@Serializable
data class SoapMockServerEvent(
    val type: String = "MockServerEvent",
    val coverage: Int = 100,
    val port: String,
    val soapAction: String,
    val remark: String = "Covered",
    @SerialName("result")
    val exercised: Int = 1,
    @SerialName("_result")
    val result: String = "success",
    @SerialName("_matches")
    val matches: Boolean?,
    @SerialName("__testQualifiers")
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val testQualifiers: List<CtrfTestQualifiers>
)
