/*
 * Holds one SOAP test outcome as a kotlinx-serializable record, tagged with a default event type
 * and carrying coverage, port, action, remark and CTRF qualifier lists.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.studio.internal.core.studio.dto.CtrfOperationQualifiersListSerializer
import io.ralraro.studio.internal.core.studio.dto.CtrfTestQualifiersListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON names differ from the property names: the exercised count defaults to 1 and is written
 * as "result", the text outcome goes to "_result", and both qualifier lists are encoded through
 * their own list serializers.
 */
@Serializable
internal data class SoapTestResult(
    val type: String = "TestResultEvent",
    val coverage: Int,
    val port:String,
    val soapAction: String,
    val remark: String,
    @SerialName("result") val exercised: Int = 1,
    @SerialName("_result") val result:String,
    @SerialName("_matches") val matches: Boolean,
    @SerialName("__operationQualifiers")
    @Serializable(with = CtrfOperationQualifiersListSerializer::class)
    val operationQualifiers: List<CtrfOperationQualifiers>,
    @SerialName("__testQualifiers")
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val testQualifiers: List<CtrfTestQualifiers>
)
