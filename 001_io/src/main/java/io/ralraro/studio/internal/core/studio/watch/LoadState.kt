/*
 * The result of loading one file: Loaded holds its document, while Invalid and Missing carry
 * nothing.
 */
package io.ralraro.studio.internal.core.studio.watch

import io.ralraro.core.value.Value

sealed interface LoadState {
    data object Invalid : LoadState
    data class Loaded(val document: Value) : LoadState
    data object Missing : LoadState
}
