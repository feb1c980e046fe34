/*
 * Turns a finished test run into a serializable record for the studio, built from either a
 * TestExecutionResult or a HookTestRecord. Both constructors fill in the report text, issues,
 * elapsed time and per-exchange request and response data. Only the execution-result path fills
 * the qualifiers and an identifier, which the companion derives from the scenario. The qualifier
 * and identifier fields use custom serializers.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Issue
import io.ralraro.core.getCaseInsensitive
import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.model.TestResult
import io.ralraro.studio.internal.core.studio.dto.mock.IOData
import io.ralraro.test.reports.TestExecutionResult

import kotlinx.serialization.Serializable

@Serializable
data class TestData(
    val name: String,
    val result: TestResult,
    val details: String,
    val issues: List<Issue>,
    val time: Long,
    val request: List<IOData?> = emptyList(),
    val response: List<IOData?> = emptyList(),
    @Serializable(CtrfOperationQualifiersListSerializer::class)
    val operationQualifiers: List<CtrfOperationQualifiers> = emptyList(),
    @Serializable(with = CtrfTestQualifiersListSerializer::class)
    val qualifiers: List<CtrfTestQualifiers> = emptyList(),
    @Serializable(DataRepresentationDeserializer::class)
    val identifier: DataRepresentation? = null,
) {
    /**
     * Time is responseTime minus requestTime, for example 350 minus 100 gives 250, and it is 0
     * when no response time exists. An empty report string is replaced by a "has SUCCEEDED"
     * message.
     */
    constructor(result: TestExecutionResult) : this(
        name = result.name,
        result = result.testRecord.result,
        details = result.result.reportString().ifEmpty {
            "${result.name} has SUCCEEDED"
        },
        issues = result.result.toIssues(),
        time = result.responseTime?.let { it - result.requestTime } ?: 0,
        request = result.request.map { IOData.from(it) },
        response = result.response.map { IOData.from(it) },
        operationQualifiers = result.testRecord.operationQualifiers(),
        qualifiers = result.testRecord.testQualifiers(),
        identifier = result.identifierBasedOnResponse()
    )

    /**
     * A missing requestTime counts as 0, so a response time of 350 with no request time yields
     * 350. Null exchanges stay null in the lists, keeping each position matched to its label. The
     * qualifiers and identifier keep their defaults.
     */
    constructor(
        result: HookTestRecord,
    ) : this(
        name = result.name,
        result = result.testResult,
        details = result.result.reportString().ifEmpty {
            "${result.name} has SUCCEEDED"
        },
        issues = result.result.toIssues(),
        time = result.responseTime?.let { it - (result.requestTime ?: 0) } ?: 0,
        request = result.requestsWithLabels().map { (ioData, label) ->
            ioData?.let { IOData(it, label = label) }
        },
        response = result.responsesWithLabels().map { (ioData, label) ->
            ioData?.let { IOData(it, label = label) }
        }
    )

    companion object {
        // A SOAP scenario is identified by the SOAP action header of the first request, matched
        // case-insensitively, or by "Unknown" if that header is absent. Any other scenario is
        // identified by its path, its method, the first response's status and the content types.
        private fun TestExecutionResult.identifierBasedOnResponse(): DataRepresentation {
            if (scenario.soapActionUnescaped != null) {
                val soapAction = request.firstOrNull()?.headers?.getCaseInsensitive(BreadCrumb.SOAP_ACTION.value)?.value
                return DataRepresentation.soapFrom(scenario, soapAction ?: "Unknown")
            }

            return DataRepresentation.from(
                path = scenario.path,
                method = scenario.method,
                // 1000 stands in when no response was recorded
                response = response.firstOrNull()?.status ?: 1000,
                requestContentType = scenario.requestContentType,
                responseContentType = response.firstOrNull()?.contentType()
            )
        }
    }
}
