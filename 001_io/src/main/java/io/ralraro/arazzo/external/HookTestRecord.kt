/*
 * Holds one hook step's test outcome, with either a single request and response or a list of
 * interactions. It exposes these as labeled pairs: with no interactions the lone pair comes back
 * unlabeled, and otherwise each interaction gets a numbered label starting at one.
 */
package io.ralraro.arazzo.external

import io.ralraro.core.Result
import io.ralraro.reporter.model.TestResult

data class HookTestRecord(
    val name: String,
    val workflow: String,
    val step: String,
    val request: RequestType? = null,
    val requestTime: Long? = null,
    val response: ResponseType? = null,
    val responseTime: Long? = null,
    val interactions: List<InteractionResult> = emptyList(),
    val testResult: TestResult,
    val result: Result
) {
    fun requestsWithLabels(): List<Pair<RequestType?, String?>> = if (interactions.isEmpty()) {
        listOf(request to null)
    } else {
        // With labels "Login" and "Fetch" this gives "1. Login Request" and "2. Fetch Request".
        interactions.mapIndexed { idx, it -> it.request to "${idx.inc()}. ${it.label} Request" }
    }

    fun responsesWithLabels(): List<Pair<ResponseType?, String?>> = if (interactions.isEmpty()) {
        listOf(response to null)
    } else {
        interactions.mapIndexed { idx, it ->
            val label = if (it.response != null) "${idx.inc()}. ${it.label} Response" else null
            it.response to label
        }
    }
}
