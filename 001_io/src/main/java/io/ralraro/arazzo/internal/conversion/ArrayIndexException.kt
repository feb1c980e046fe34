/*
 * Exception for an array index that falls outside an array of the given size.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.arazzo.internal.conversion.PointerSegment.IndexSegment

class ArrayIndexException(segment: IndexSegment, size: Int) : PathException(
    PathErrors.describeArrayIndex(segment, size)
)
