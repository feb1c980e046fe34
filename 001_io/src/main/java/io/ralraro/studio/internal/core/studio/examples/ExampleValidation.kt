/*
 * Shared helpers for studio examples: a gate that checks an action against a descriptor's allowed
 * set, the id prefixes used by ExampleDescriptorFactory, a duplicate-id check, and conversions of
 * a Result into import issues or into per-path validation issues for AsyncAPI or OpenAPI. The
 * ExampleValidation object re-exposes most of these as plain functions.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.core.Issue
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.openapi.exampleresults.ExampleValidationDetails
import io.ralraro.studio.internal.core.studio.dto.AsyncExampleValidationIssue
import io.ralraro.studio.internal.core.studio.dto.ExampleActionDto
import io.ralraro.studio.internal.core.studio.dto.ExampleDescriptorDto
import io.ralraro.studio.internal.core.studio.dto.OpenApiExampleValidationIssue

/**
 * For example, asking for IMPORT on an external descriptor created with importable false throws
 * ContractException, naming the action.
 */
fun ExampleDescriptorDto.requireAction(action: ExampleActionDto) {
    if (action !in actions) {
        throw ContractException("Example does not allow $action action")
    }
}

/**
 * Each prefix is prepended to a hash by the factory, so ids from the four kind and origin pairs
 * never collide with one another.
 */
const val openApiInlinePrefix = "openapi-inline:"
const val asyncApiInlinePrefix = "asyncapi-inline:"
const val openApiExternalPrefix = "openapi-external:"
const val asyncApiExternalPrefix = "asyncapi-external:"

/**
 * Grouping by idOf puts every id held by two or more items into the error message. An empty list
 * passes, and the same list is returned so the check can be chained.
 */
fun <T> List<T>.validateUniqueIds(idType: String, idOf: (T) -> String): List<T> {
    val duplicates = groupBy(idOf).filterValues { it.size > 1 }.keys
    require(duplicates.isEmpty()) { "Duplicate $idType IDs: $duplicates" }
    return this
}

/**
 * Success and partial failure count as usable; any other Failure gives false.
 */
fun Result.isSuccessOrPartialFailure(): Boolean = this is Result.Success || isPartialFailure()

/**
 * Any non-Success result, a partial failure included, puts its issues under IMPORT; Success gives
 * an empty map, matching the factory's default for issues.
 */
fun Result.toImportIssues(): Map<ExampleActionDto, List<Issue>> = when (this) {
    is Result.Success -> emptyMap()
    else -> mapOf(ExampleActionDto.IMPORT to toIssues())
}

/**
 * Non-Failure results give no issues. A Failure's match details are expanded by
 * ExampleValidationDetails, and severity is kept as the enum constant's name string.
 */
fun Result.toAsyncValidationIssues(): List<AsyncExampleValidationIssue> =
    if (this !is Result.Failure) {
        emptyList()
    } else {
        ExampleValidationDetails(toMatchFailureDetailList()).buildResults().map { detail ->
            AsyncExampleValidationIssue(
                jsonPath = detail.jsonPath,
                description = detail.description,
                severity = detail.severity.name,
            )
        }
    }

/**
 * Follows the same path as the AsyncAPI conversion above but yields OpenAPI issue DTOs.
 */
fun Result.toOpenApiValidationIssues(): List<OpenApiExampleValidationIssue> =
    if (this !is Result.Failure) {
        emptyList()
    } else {
        ExampleValidationDetails(toMatchFailureDetailList()).buildResults().map { detail ->
            OpenApiExampleValidationIssue(
                jsonPath = detail.jsonPath,
                description = detail.description,
                severity = detail.severity.name,
            )
        }
    }

/**
 * The checks above, called with the checked value as first argument.
 */
object ExampleValidation {
    /**
     * Throws the same ContractException as the extension when the action is not allowed.
     */
    fun requireAction(descriptor: ExampleDescriptorDto, action: ExampleActionDto) = descriptor.requireAction(action)

    fun <T> validateUniqueIds(items: List<T>, idType: String, idOf: (T) -> String): List<T> = items.validateUniqueIds(idType, idOf)

    fun isSuccessOrPartialFailure(result: Result): Boolean = result.isSuccessOrPartialFailure()

    fun toImportIssues(result: Result): Map<ExampleActionDto, List<Issue>> = result.toImportIssues()

    fun toOpenApiValidationIssues(result: Result): List<OpenApiExampleValidationIssue> = result.toOpenApiValidationIssues()
}
