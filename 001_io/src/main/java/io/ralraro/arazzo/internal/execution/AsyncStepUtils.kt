/*
 * Helpers for async step execution: one builds a readable step label with an optional retry
 * marker, the other picks which pending futures to await by step ID.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.core.log.logger
import java.util.concurrent.CompletableFuture

/** Describes a step, adding the retry number when it is a retry. */
fun describeStep(workflowId: String, stepId: String, scenarioName: String, retry: Int): String {
    val base = "Step '$stepId' in workflow '$workflowId' for scenario '$scenarioName'"
    // Retry 0 is the first attempt and gets no suffix; retry 2 gives " [Retry 2]".
    val retrySuffix = if (retry > 0) " [Retry $retry]" else ""
    return base + retrySuffix
}

/** Filters pending futures based on requested step IDs. */
fun filterPendingFutures(
    stepIds: List<String>?,
    pending: Map<String, CompletableFuture<*>>
): Collection<CompletableFuture<*>> {
    // A null or empty request means every pending future is awaited.
    if (stepIds.isNullOrEmpty()) return pending.values

    val filtered = pending.filterKeys { it in stepIds }
    // Requested IDs with no pending future are only logged at debug level and are never treated as
    // errors.
    val missing = stepIds.filterNot { it in pending.keys }

    if (missing.isNotEmpty()) {
        logger.debug(
            """
            |Some requested async tests will not be awaited because they are not pending or didn't exist
            |Requested stepIds: ${stepIds.joinToString()}
            |Not pending stepIds: ${missing.joinToString()}
            |Pending stepIds: ${pending.keys.joinToString()}
            """.trimMargin()
        )
    }

    return filtered.values
}
