/*
 * Builds a CTRF result record for one async contract test. The companion's create fills in the
 * exchange, the async result, the elapsed time and the spec path. The other constructor defaults
 * are worked out in declaration order: the result comes from the async result, the raw status from
 * the result, and the operations from collectOperations. Name, message and extra fields are
 * recomputed from the exchange and async result on every call.
 */
package io.ralraro.async.internal.report

import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.metadata.TestExecutionMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

data class AsyncTestResultRecord(
    override val id: UUID = UUID.randomUUID(),
    val operationExchange: OperationExchange?,
    val asyncResult: AsyncResult,
    override val duration: Long,
    override val specification: String?,
    override val testType: String = "ContractTest",
    override val result: TestResult = asyncResult.getResult().testResult(),
    override val rawStatus: String? = result.toString(),
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    override val operations: Set<APIOperation> =
        buildSet {
            /**
             * Reads the testType already resolved above, so a non-default test type changes each
             * operation's method; operations with no usable protocol are dropped, so the set can
             * be empty.
             */
            collectOperations(operationExchange, asyncResult, testType)
        },
    override val specType: SpecType = SpecType.ASYNCAPI,
    val exampleId: String? = operationExchange?.exampleId,
) : CtrfTestResultRecord {
    override fun tags(): List<String> = emptyList()

    // Falls back to UNKNOWN when no exchange is present.
    override fun testName(): String = operationExchange?.describe() ?: UNKNOWN

    override fun testMessage(): String =
        buildString {
            // Returning early keeps a passing test's message free of any failure report.
            if (asyncResult.isSuccess()) {
                append("Test has passed.")
                return@buildString
            }

            append(asyncResult.buildFailureReport())
        }

    // An empty list of outputs is passed as null, and a missing before or after fixture detail
    // leaves that result null.
    override fun extraFields(): CtrfTestMetadata =
        CtrfTestMetadata(
            requestOriginal = asyncResult.getActualMessageText().orEmpty(),
            requestTime = 0L,
            ctrfTestOutputs = asyncResult.getCtrfTestOutputs().ifEmpty { null },
            beforeFixtureResult = asyncResult.beforeFixtureDetails?.fixtureExecutionResults,
            afterFixtureResult = asyncResult.afterFixtureDetails?.fixtureExecutionResults,
        )

    companion object {
        internal fun create(executionContext: TestExecutionMetadata): AsyncTestResultRecord =
            AsyncTestResultRecord(
                operationExchange = executionContext.scenario.scenario,
                asyncResult = executionContext.asyncResult,
                duration = executionContext.duration.elapsed,
                specification = executionContext.specFile.canonicalPath,
            )
    }
}
