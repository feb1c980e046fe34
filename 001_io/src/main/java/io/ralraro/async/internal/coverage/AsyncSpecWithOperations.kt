/*
 * Pairs an AsyncSpec with its operation actions, held as a set.
 */
package io.ralraro.async.internal.coverage

import io.ralraro.async.internal.bindings.AsyncSpec

internal data class AsyncSpecWithOperations(
    val specification: AsyncSpec,
    val operations: Set<AsyncOperationAction>,
)
