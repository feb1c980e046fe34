/*
 * Mirrors TestDecisionEvent for SOAP results and writes the same type value when the Json instance
 * encodes defaults.
 */
package io.ralraro.studio.internal.core.studio.dto.soap

import io.ralraro.core.RuleViolationReport
import io.ralraro.core.RuleViolationSnapshot
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import kotlinx.serialization.Serializable

/**
 * A skipped SOAP test and the rules that made it skip.
 */
@Serializable
data class SoapTestDecisionEvent(
    val type: String = "TestDecisionEvent",
    val dataRepresentation: DataRepresentation,
    val ruleViolations: List<RuleViolationSnapshot> = emptyList()
) {
    /**
     * Builds the event from a rule violation report by turning it into snapshots through
     * toSnapshots.
     */
    constructor(dataRepresentation: DataRepresentation, ruleViolationReport: RuleViolationReport) : this(
        dataRepresentation = dataRepresentation,
        ruleViolations = ruleViolationReport.toSnapshots()
    )
}
