package io.ralraro.async.example

/**
 * The result of a lenient parse of an externalised example.
 *
 * @param example The parsed example, or null if parsing failed.
 * @param issues The problems found during parsing.
 */
data class LenientParseResult(val example: ExternalisedExample?, val issues: List<ExternalisedExampleParseIssue>)
