/*
 * Marks an array slice kind that holds alternative slice kinds.
 */
package io.ralraro.enterprise.matching

internal data class AlternativeContainsOperands(val alternatives: List<ArraySliceKind>): ArraySliceKind
