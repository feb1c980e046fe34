/*
 * Models the three results of a delivery attempt: delivered, a retryable failure with optional
 * diagnostics, or a permanent rejection carrying its status code.
 */
package io.ralraro.enterprise.exec.internal.insights

sealed interface DeliveryOutcome {
    data object Delivered : DeliveryOutcome

    data class RetryableFailure(
        val statusCode: Int? = null,
        val retryAfter: Int? = null,
        val exceptionType: String? = null,
        val stackTrace: List<String> = emptyList()
    ) : DeliveryOutcome

    data class PermanentRejection(val statusCode: Int) : DeliveryOutcome
}
