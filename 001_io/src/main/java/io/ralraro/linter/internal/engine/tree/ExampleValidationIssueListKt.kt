/*
 * Turns an optional issue into a list of zero or one elements.
 */
package io.ralraro.linter.internal.engine.tree

internal fun ExampleValidationIssue?.toList(): List<ExampleValidationIssue> = listOfNotNull(this)

internal fun issueList(issue: ExampleValidationIssue?): List<ExampleValidationIssue> = issue.toList()
