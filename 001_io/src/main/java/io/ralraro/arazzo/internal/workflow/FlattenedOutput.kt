/*
 * Bundles a key path, its pattern and optionality with a callback mapping a PatternEntry to a
 * Mutation result.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.core.pattern.Pattern
import io.ralraro.arazzo.internal.graphql.response.PatternEntry

data class FlattenedOutput(
    val keyPath: String, val pattern: Pattern,
    val isOptional: Boolean, val matchingPath: String?,
    val callBack: (PatternEntry) -> Result<Mutation>
)
