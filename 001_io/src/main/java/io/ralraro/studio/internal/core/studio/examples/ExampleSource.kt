/*
 * Pairs an example name with its async execution mode.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.async.ExecutionMode

internal data class ExampleSource(val name: String, val executionMode: ExecutionMode)
