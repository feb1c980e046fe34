/*
 * Records an expected index paired with an actual array item and its template match result.
 */
package io.ralraro.enterprise.matching

internal data class ArrayOperandCandidate(val expectedIndex: Int, val actualItem: ArrayItem, val result: TemplateMatchResult)
