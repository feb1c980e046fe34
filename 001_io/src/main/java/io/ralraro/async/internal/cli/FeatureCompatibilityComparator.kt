/*
 * Compares two features operation by operation. Each old operation is paired with at most one new
 * operation, and a paired new operation is taken out of the pool so it cannot be paired twice. An
 * old operation with no partner fails as a removal. A paired operation succeeds unless its own
 * compatibility check returns failures, which are merged into one. New operations left without a
 * partner produce no result, so additions are never reported.
 */
package io.ralraro.async.internal.cli

import io.ralraro.async.internal.execution.AsyncScenarioDetailsForResult
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.feature.SpecFeature
import io.ralraro.core.Result
import io.ralraro.core.Results

object FeatureCompatibilityComparator {
    fun compareFeatures(oldFeature: SpecFeature, newFeature: SpecFeature): Results {
        val oldOperations = oldFeature.tasks.map { task -> task.scenario }
        // This list is a mutable copy because findAndRemove takes matched operations out of it.
        val newOperations = newFeature.tasks.map { task -> task.scenario }.toMutableList()

        // Match by operation name first, then by topic, action and reply topic
        val oldToNewMap: List<Pair<OperationExchange, OperationExchange?>> = oldOperations.map { oldOperation ->
            val newOperation = newOperations.findAndRemove { newOperation ->
                hasSameOperationName(oldOperation, newOperation)
            } ?: newOperations.findAndRemove { newOperation ->
                hasSameOperationNameReversed(oldOperation, newOperation)
            }

            oldOperation to newOperation
        }

        val compatibleNewOperations: List<Result> = oldToNewMap.map { (oldOperation: OperationExchange, newOperation: OperationExchange?) ->
            if(newOperation == null)
                // The breadcrumb is, for example, "operations.placeOrder", and it is tagged with
                // the old operation's details.
                return@map Result.Failure(
                    "Removing the operation '${oldOperation.operation.name}' is not backwards compatible",
                    breadCrumb = "operations.${oldOperation.operation.name}",
                ).updateScenario(AsyncScenarioDetailsForResult(oldOperation.describe(), oldOperation.operation.name, oldOperation.operation.action.name, oldOperation.operation.topic))


            val newToOldResults: List<Result.Failure> = oldOperation.checkBackwardCompatibility(newOperation, oldFeature.resolver, newFeature.resolver).mapNotNull {
                it as? Result.Failure
            }

            if (newToOldResults.isEmpty())
                return@map Result.Success()

            // The scenario joins the old operation's description with the new operation's name,
            // action and topic.
            Result.Failure.fromFailures(newToOldResults).updateScenario(AsyncScenarioDetailsForResult(oldOperation.describe(), newOperation.operation.name, newOperation.operation.action.name, newOperation.operation.topic))
        }

        return Results(compatibleNewOperations)
    }

    /**
     * Takes out only the first element that matches; returns null and leaves the list unchanged
     * when none match.
     */
    private fun <T> MutableList<T>.findAndRemove(predicate: (T) -> Boolean): T? {
        val first = firstOrNull(predicate) ?: return null
        remove(first)
        return first
    }

    private fun isSameOperation(d1: OperationExchange, d2: OperationExchange): Boolean {
        return d1.operation.topic == d2.operation.topic
                && d1.operation.action == d2.operation.action
                && d1.replyOperation?.topic == d2.replyOperation?.topic
    }

    private fun hasSameOperationName(d1: OperationExchange, d2: OperationExchange) = d2.operation.name == d1.operation.name
    /**
     * The swapped arguments give the same answer, since isSameOperation compares only for
     * equality.
     */
    private fun hasSameOperationNameReversed(d1: OperationExchange, d2: OperationExchange) = isSameOperation(d2, d1)
}
