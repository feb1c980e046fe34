/*
 * Wraps the outcome of one gRPC scenario run as a CTRF test result record. Spec path, result, raw
 * status and operations default from the scenario and the Result. create fills in only the run's
 * own data. extraFields, testMessage and testName give the metadata, message and name the CTRF
 * side reads.
 */
package io.ralraro.grpc.coverage

import io.ralraro.core.Result
import io.ralraro.grpc.model.GrpcStatus
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestOutput
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

/**
 * Defaults may only use earlier parameters, so result must stay after grpcResult, and rawStatus
 * after result.
 */
data class GrpcTestResultRecord(
    override val id: UUID = UUID.randomUUID(),
    val grpcResult: Result,
    val scenario: GrpcScenario,
    override val duration: Long,
    override val specification: String? = scenario.specFile.canonicalPath,
    override val result: TestResult = grpcResult.testResult(),
    override val isWip: Boolean = false,
    override val rawStatus: String? = result.toString(),
    override val repository: String? = null,
    override val branch: String? = null,
    override val testType: String,
    val request: String? = "",
    val response: String? = "",
    val responseStatus: String,
    override val operations: Set<APIOperation> = setOf(scenario.toOperation()),
    override val specType: SpecType = SpecType.PROTOBUF,
    val status: GrpcStatus,
) : CtrfTestResultRecord {
    /**
     * A null request becomes an empty string, but a null response leaves the output list null;
     * both times are fixed at 0.
     */
    override fun extraFields(): CtrfTestMetadata {
        return CtrfTestMetadata(
            request = request ?: "",
            requestTime = 0L,
            response = response?.let { listOf(CtrfTestOutput("Response", it, 0L)) },
        )
    }

    override fun tags(): List<String> = emptyList()

    /**
     * Only a failed Result contributes its report string; any success gets the fixed message.
     */
    override fun testMessage(): String = if (grpcResult.isSuccess()) "The test has passed." else grpcResult.reportString()

    override fun testName(): String = scenario.testDescription()

    companion object {
        // Everything else keeps its default, so each call draws a fresh random id.
        fun create(
            duration: Long,
            grpcResult: Result,
            scenario: GrpcScenario,
            request: String,
            response: String,
            responseStatus: String,
            testType: String,
            status: GrpcStatus,
        ): GrpcTestResultRecord {
            return GrpcTestResultRecord(
                grpcResult = grpcResult,
                scenario = scenario,
                duration = duration,
                request = request,
                response = response,
                responseStatus = responseStatus,
                testType = testType,
                status = status,
            )
        }
    }
}
