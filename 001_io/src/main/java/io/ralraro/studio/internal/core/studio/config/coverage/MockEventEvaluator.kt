/*
 * Turns one mock event into an evaluation, choosing the match outcome, remark, coverage and
 * qualifiers by whether the connection was terminated. Terminated events use getScenarioStatus and
 * getCoverage on the tracker and listener. Other events go through recordScenarioResult and
 * computeCoverage.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.stub.listener.MockEvent
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.CoverageTracker
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation

fun evaluate(
    event: MockEvent,
    scenario: Scenario?,
    response: HttpResponse?,
    representation: DataRepresentation,
    tracker: CoverageTracker,
    listener: ApiCoverageListener,
): MockEventEvaluation {
    val isTerminated = event.terminatedConnection
    val (matches, remark) = when {
        // Terminated events leave matches null, so no verdict is given; with no scenario the
        // remark falls back to MISSING_IN_SPEC.
        isTerminated -> null to (scenario?.let(tracker::getScenarioStatus) ?: CoverageStatus.MISSING_IN_SPEC.value)
        // Only an event with both a scenario and a response is recorded in the tracker. Any other
        // event that is not terminated counts as a mismatch with a MISSING_IN_SPEC remark.
        scenario != null && response != null -> tracker.recordScenarioResult(scenario, response)
        else -> false to CoverageStatus.MISSING_IN_SPEC.value
    }

    val coverage = if (isTerminated) listener.getCoverage(representation) else listener.computeCoverage(representation)
    val testQualifiers = if (isTerminated) listOf(CtrfTestQualifiers.TERMINATED) else emptyList()
    return MockEventEvaluation(coverage, remark, matches, testQualifiers)
}
