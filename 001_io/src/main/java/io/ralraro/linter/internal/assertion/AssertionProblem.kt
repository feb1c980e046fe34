/*
 * Holds one assertion failure; both location and message may be null.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.model.SourceLocation

data class AssertionProblem(
    val location: SourceLocation?,
    val message: String?
)
