/*
 * Reads the linter version from a SARIF report and sorts failed HTTP sends into retryable and
 * permanent outcomes for LintBatchPublisher.send.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.RawReportSendResult

internal object LintReportMapper {
    fun toolVersion(node: JsonNode): String {
        // Only the first run is read. A missing path yields blank text, which the check below
        // rejects.
        val value = node.at("/runs/0/tool/driver/version").asText()
        check(value.isNotBlank()) { "SARIF report must include tool.driver.version." }
        return value
    }

    // Rate limiting and server errors may succeed later; other statuses are final.
    fun toHttpError(failure: RawReportSendResult.HttpFailure): DeliveryOutcome =
        when {
            // A status of 429 or 503 gives a retryable outcome carrying retryAfter. A status of
            // 404 or 400 is a permanent rejection.
            failure.statusCode == 429 || failure.statusCode >= 500 ->
                DeliveryOutcome.RetryableFailure(failure.statusCode, failure.retryAfter)
            else -> DeliveryOutcome.PermanentRejection(failure.statusCode)
        }
}
