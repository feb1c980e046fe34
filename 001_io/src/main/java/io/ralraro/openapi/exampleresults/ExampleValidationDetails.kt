/*
 * Turns a list of match failure details into flat validation results. The details are first
 * ordered so that non-partial failures come before partial ones. Each detail then gets a
 * slash-separated JSON path built from its breadcrumbs by the shared converter, plus a severity:
 * WARNING if partial, ERROR otherwise. Each error message becomes its own result, headed by a
 * dotted form of that path.
 */
package io.ralraro.openapi.exampleresults

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.MatchFailureDetails

data class ExampleValidationDetails(
    @param:JsonProperty("matchFailureDetailsList")
    @field:JsonProperty("matchFailureDetailsList")
    val matchFailureDetailsList: List<MatchFailureDetails>
) {
    fun buildResults(): List<ExampleValidationResult> {
        // sortedWith is stable and false sorts before true, so non-partial details come first and
        // each group keeps its input order.
        val sortedDetails = matchFailureDetailsList.sortedWith(MatchPartialComparator())
        val jsonPaths = sortedDetails.toJsonPaths()

        val severities = sortedDetails.toSeverities()

        // Paths and severities have one entry per detail; each detail yields one result per error
        // message, or a single result with an empty message when it has none.
        return sortedDetails.indices.flatMap { index ->
            val messages = listOf(sortedDetails[index]).collectErrorMessages().ifEmpty { listOf("") }
            messages.map { ExampleValidationResult(jsonPaths[index], it, severities[index]) }
        }
    }

    private fun List<MatchFailureDetails>.toJsonPaths(): List<String> {
        return map { it.toJsonPath() }
    }

    private fun MatchFailureDetails.toJsonPath(): String {
        // Empty breadcrumbs give an empty path without calling the converter, and a null from the
        // converter also becomes an empty path.
        val breadCrumbs = breadCrumbs.takeIf { it.isNotEmpty() } ?: return ""
        return JsonPathConverterHolder.getConverter().toJsonPath(breadCrumbs) ?: ""
    }

    private fun List<MatchFailureDetails>.collectErrorMessages(): List<String> {
        return flatMap { item ->
            item.errorMessages.map {
                ">> ${item.toJsonPath().toDottedPath()}\n\n$it"
            }
        }
    }

    private fun String.toDottedPath(): String {
        return removePrefix("/").replace("/", ".")
    }

    private fun List<MatchFailureDetails>.toSeverities(): List<ValidationSeverity> {
        return map { if (it.isPartial) ValidationSeverity.WARNING else ValidationSeverity.ERROR }
    }

    private class MatchPartialComparator : Comparator<MatchFailureDetails> {
        override fun compare(o1: MatchFailureDetails, o2: MatchFailureDetails): Int {
            return o1.isPartial.compareTo(o2.isPartial)
        }
    }
}
