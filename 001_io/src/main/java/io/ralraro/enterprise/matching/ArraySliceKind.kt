/*
 * Sealed marker for array slice kinds, implementable only within this package and module.
 */
package io.ralraro.enterprise.matching

sealed interface ArraySliceKind
