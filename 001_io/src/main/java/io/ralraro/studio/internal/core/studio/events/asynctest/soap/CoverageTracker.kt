/*
 * Tracks, per API operation, how many results were recorded and how many of them matched, and
 * turns those counts into a coverage status. initializeEndpoints seeds every known endpoint with
 * zero counts and should run first, because getResultStatus treats an operation missing from the
 * map as absent from the spec. recordScenarioResult and getResultStatus each count one more
 * attempt, while getScenarioStatus only reads. The two factories differ only in which statuses
 * stand for a mismatch and for an untouched operation.
 */
package io.ralraro.studio.internal.core.studio.events.asynctest.soap

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.reporter.ctrf.model.CtrfOperationMetrics
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.test.TestResultRecord
import io.ralraro.test.openAPIOperationFrom
import io.ralraro.test.reports.coverage.Endpoint

class CoverageTracker(
    private val mismatchStatus: CoverageStatus,
    private val defaultStatus: CoverageStatus
) {

    /**
     * Updates always replace the stored value with a copy, so counts change only through these put
     * calls.
     */
    private val metricsByOperation = mutableMapOf<APIOperation, CtrfOperationMetrics>()

    fun initializeEndpoints(endpoints: List<Endpoint>) {
        val metrics = endpoints.associate { endpoint ->
            endpoint.toOpenApiOperation() to CtrfOperationMetrics(attempts = 0, matches = 0)
        }
        // Clearing first means a second call drops all earlier counts, including those of
        // operations missing from the new list.
        metricsByOperation.clear()
        metricsByOperation.putAll(metrics)
    }

    fun recordScenarioResult(scenario: Scenario, response: HttpResponse): Pair<Boolean, String> {
        // The path is converted before the operation is built, and a lookup finds existing counts
        // only when the resulting operation equals a key seeded by initializeEndpoints.
        val operation = openAPIOperationFrom(scenario, convertPathParameterStyle(scenario.path))
        // Unlike getResultStatus, an unknown operation here starts from zero and is then added to
        // the map.
        val current = metricsByOperation[operation] ?: CtrfOperationMetrics(attempts = 0, matches = 0)
        val isMatch = scenario.matchesStatusAndContentType(response)
        val updated = current.incrementMetrics(isMatch)
        metricsByOperation[operation] = updated
        val status = updated.resolveStatus()
        return isMatch to status.value
    }

    fun getScenarioStatus(scenario: Scenario): String {
        val operation = openAPIOperationFrom(scenario, convertPathParameterStyle(scenario.path))
        val metrics = metricsByOperation[operation] ?: CtrfOperationMetrics(0, 0)
        return metrics.resolveStatus().value
    }

    fun getResultStatus(record: TestResultRecord): String {
        val operation = record.operations.firstOrNull() ?: return defaultStatus.value
        // Unknown operations are reported without being added, so they never gain counts.
        val current = metricsByOperation[operation] ?: return CoverageStatus.MISSING_IN_SPEC.value
        val updated = current.incrementMetrics(record.matchesResponseIdentifiers)
        metricsByOperation[operation] = updated
        return updated.resolveStatus().value
    }

    private fun CtrfOperationMetrics.incrementMetrics(isMatch: Boolean) =
        copy(attempts = attempts + 1, matches = matches + if (isMatch) 1 else 0)

    /**
     * With 3 attempts and 1 match the status is COVERED, with 2 attempts and 0 matches it is
     * mismatchStatus, and with 0 attempts it is defaultStatus.
     */
    private fun CtrfOperationMetrics.resolveStatus(): CoverageStatus {
        return when {
            attempts > 0 && matches > 0 -> CoverageStatus.COVERED
            attempts > 0 -> mismatchStatus
            else -> defaultStatus
        }
    }

    companion object {
        fun defaultTracker() = CoverageTracker(
            mismatchStatus = CoverageStatus.NOT_IMPLEMENTED,
            defaultStatus = CoverageStatus.NOT_TESTED
        )

        fun mismatchTracker() = CoverageTracker(
            mismatchStatus = CoverageStatus.MISMATCH,
            defaultStatus = CoverageStatus.NOT_USED
        )
    }
}
