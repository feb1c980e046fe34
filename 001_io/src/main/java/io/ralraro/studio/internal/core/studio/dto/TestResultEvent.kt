/*
 * Holds the outcome of testing one path and method as a kotlinx-serializable record, with CTRF
 * qualifier lists written through custom list serializers.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property and JSON names are crossed: exercised is written under the key result, while the string
 * result goes under _result. The defaulted type and exercised fields appear in the output only
 * when the encoder encodes default values.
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
    val requestContentType: String?,
    @SerialName("_responseContentType")
    val responseContentType: String?,
    @SerialName("_matches")
    val matches: Boolean,
    @SerialName("__operationQualifiers")
    @Serializable(with = CtrfOperationQualifiersListSerializer::class)
    val operationQualifiers: List<CtrfOperationQualifiers>,
    @SerialName("__testQualifiers")
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val testQualifiers: List<CtrfTestQualifiers>,
)
