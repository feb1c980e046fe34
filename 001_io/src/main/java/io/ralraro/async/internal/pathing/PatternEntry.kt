/*
 * A pattern paired with its path and an optional marker.
 */
package io.ralraro.async.internal.pathing

import io.ralraro.core.pattern.Pattern

data class PatternEntry(val pattern: Pattern, val path: String, val isOptional: Boolean)
