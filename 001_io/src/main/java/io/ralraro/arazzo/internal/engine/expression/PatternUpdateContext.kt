/*
 * Bundles a Pattern with a PeekingIterator over PointerSegment values so the two travel together
 * as one value.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.conversion.PeekingIterator
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.core.pattern.Pattern

data class PatternUpdateContext(val path: PeekingIterator<PointerSegment>, val pattern: Pattern)
