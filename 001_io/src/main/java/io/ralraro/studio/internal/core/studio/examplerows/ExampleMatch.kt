/*
 * Pairs a Result with its partial flag, the example it came from and its preprocessor attributes.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.Result
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes

data class ExampleMatch(
    val result: Result,
    val isPartial: Boolean,
    val handle: ExampleSource,
    val preProcessAttributes: PreProcessorAttributes
)
