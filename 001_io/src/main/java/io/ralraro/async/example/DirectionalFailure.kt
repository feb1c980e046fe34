/*
 * Ties one failure to the message direction it belongs to.
 */
package io.ralraro.async.example

import io.ralraro.core.Result

data class DirectionalFailure(
    val direction: ExampleMessageDirection,
    val failure: Result.Failure,
)
