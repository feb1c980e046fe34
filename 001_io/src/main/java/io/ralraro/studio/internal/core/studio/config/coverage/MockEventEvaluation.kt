/*
 * Holds one mock event's coverage figure, remark, match outcome and test qualifiers for reporting.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers

data class MockEventEvaluation(
    val coverage: Int,
    val remark: String,
    val matches: Boolean?,
    val testQualifiers: List<CtrfTestQualifiers>,
)
