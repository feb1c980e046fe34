/*
 * Pairs a value to be asserted with the source location it came from.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.model.SourceLocation

data class AssertionInput(
    val `value`: Any?,
    val location: SourceLocation)
