/*
 * Turns the outcome of one GraphQL test into a CTRF report record. The factory either builds a
 * record from a fresh Result plus the request and response, or converts generic TestResultRecords
 * field by field, keeping their ids, statuses and response codes. On construction the request is
 * parsed into a GraphQLOperation, and that parse supplies the single API operation reported for
 * the test. Report output then comes from the overridden methods, which read the stored request,
 * response and Result.
 */
package io.ralraro.graphql.report

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.graphql.response.GraphQLOperation
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestOutput
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.TestResultRecord
import java.util.UUID

data class GraphQLTestResultRecord(
    override val id: UUID = UUID.randomUUID(),
    private val testName: String,
    private val graphQLResult: Result,
    override val duration: Long,
    override val specification: String?,
    override val result: TestResult,
    private val request: HttpRequest?,
    private val response: HttpResponse?,
    private val responseStatus: Int? = null,
    override val rawStatus: String? = result.toString(),
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    override val testType: String,
    // A request that cannot be parsed as a GraphQL operation leaves this empty
    private val graphqlRequestDetails: GraphQLOperation? = runCatching {request?.let {
        // Both a null request and a parse that throws yield null, because runCatching absorbs the
        // exception.
        GraphQLOperation.GraphQLOperationFactory.fromRequest(it)
    }}.getOrNull(),
    override val operations: Set<APIOperation> = setOf(GraphQLAPIOperation(
        graphqlRequestDetails?.path ?: "", graphqlRequestDetails?.method ?: "")),
    override val specType: SpecType = SpecType.GRAPHQL
) : CtrfTestResultRecord {

    companion object Factory{
        fun createRecord(duration: Long, graphQLResult: Result, testName: String, specification: String, request: HttpRequest?, response: HttpResponse?, testType: String): GraphQLTestResultRecord {
            // The status is derived from the same Result that later supplies the message, and
            // rawStatus defaults to that status's toString.
            val result = graphQLResult.testResult()
            return GraphQLTestResultRecord(
                testName = testName,
                graphQLResult = graphQLResult,
                duration = duration,
                specification = specification,
                result = result,
                request = request,
                response = response,
                testType = testType
            )
        }

        fun fromTestResultRecords(records: List<TestResultRecord>):List<GraphQLTestResultRecord> {
            return records.map {
                GraphQLTestResultRecord(
                    id = it.id,
                    testName = it.testName(),
                    graphQLResult = it.scenarioResult ?: Result.Success(),
                    duration = it.duration,
                    specification = it.specification,
                    result = it.result,
                    request = it.request,
                    response = it.response,
                    responseStatus = it.responseStatus,
                    rawStatus = it.rawStatus,
                    testType = it.testType
                )
            }
        }
    }

    override fun extraFields(): CtrfTestMetadata {
        // A null request gives an empty rawRequest, while a null response leaves output null
        // rather than an empty list.
        val logMessage = request?.toLogString().orEmpty()
        val responseBlocks = response?.toLogString()?.let {
            listOf(CtrfTestOutput("Response", it, 0L))
        }

        return CtrfTestMetadata(
            rawRequest = logMessage,
            output = responseBlocks
        )
    }

    override fun tags(): List<String> = emptyList()
    override fun testMessage(): String {
        // Success gets fixed text, and anything else is described by the Result's own
        // reportString.
        if (graphQLResult.isSuccess()) return "The test has passed."
        return graphQLResult.reportString()
    }
    override fun testName(): String = testName
}
