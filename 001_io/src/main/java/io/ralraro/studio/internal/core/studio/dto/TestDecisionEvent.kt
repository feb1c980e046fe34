package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.RuleViolationReport
import io.ralraro.core.RuleViolationSnapshot
import kotlinx.serialization.Serializable

/**
 * A test the run decided to skip, with the rules that made it skip. type is serialized only when
 * the Json instance encodes defaults.
 */
@Serializable
data class TestDecisionEvent(
    val type: String = "TestDecisionEvent",
    val dataRepresentation: DataRepresentation,
    val ruleViolations: List<RuleViolationSnapshot> = emptyList()
) {
    constructor(dataRepresentation: DataRepresentation, ruleViolationReport: RuleViolationReport) : this(
        dataRepresentation = dataRepresentation,
        ruleViolations = ruleViolationReport.toSnapshots()
    )
}
