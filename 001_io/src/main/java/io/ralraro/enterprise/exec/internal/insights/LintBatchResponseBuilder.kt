/*
 * Turns requested specifications and their lint results into one batch HTTP response. Each
 * result's SARIF text is parsed into a JSON tree and attached to a per-specification report. The
 * batch result is FAILURE if any report failed, otherwise SUCCESS. Requests and results are paired
 * by position, so callers must pass results in request order.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.exec.linter.dto.LintBatchHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintConfigProvenanceHttpResponse
import io.ralraro.enterprise.exec.linter.dto.LintReportHttpResponse
import io.ralraro.enterprise.linter.VersionInfo
import io.ralraro.linter.api.LintResultStatus

internal object LintBatchResponseBuilder {
    private val objectMapper = ObjectMapper()

    fun buildResponse(
        requested: List<RequestedSpecification>,
        results: List<LintedSpecificationResult>,
        provenance: LintConfigProvenanceHttpResponse,
    ): LintBatchHttpResponse {
        check(requested.isNotEmpty()) { "A lint response requires at least one specification." }
        // zip would silently drop unmatched trailing elements, so unequal sizes are rejected here
        // instead.
        check(requested.size == results.size) { "Each requested specification must have one lint result." }

        val reports =
            requested.zip(results).map { (requestedSpec, result) ->
                val sarif = objectMapper.readTree(result.sarifJson)
                // Rejects null, empty, or non-object SARIF, such as a top-level array.
                check(sarif?.isObject == true) { "Generated SARIF must be a JSON object." }
                LintReportHttpResponse(
                    specId = requestedSpec.id,
                    specPath = requestedSpec.path,
                    result = result.outcome.result.value,
                    maturity = result.outcome.maturity,
                    sarifReport = sarif,
                )
            }
        val status =
            if (reports.any { it.result == LintResultStatus.FAILURE.value }) {
                LintResultStatus.FAILURE
            } else {
                LintResultStatus.SUCCESS
            }

        return LintBatchHttpResponse(
            result = status.value,
            config = provenance,
            linterVersion = VersionInfo.version,
            reports = reports,
        )
    }
}
