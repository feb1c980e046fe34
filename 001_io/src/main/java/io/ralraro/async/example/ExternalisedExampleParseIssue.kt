/*
 * Holds one problem found while parsing an example, located by a JSON pointer.
 */
package io.ralraro.async.example

data class ExternalisedExampleParseIssue(
    val jsonPath: String,
    val description: String
)
