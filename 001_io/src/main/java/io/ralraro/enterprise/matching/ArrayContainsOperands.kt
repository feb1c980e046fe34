/*
 * Wraps a list of values as one kind of array slice.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.value.Value

internal data class ArrayContainsOperands(val values: List<Value>) : ArraySliceKind
