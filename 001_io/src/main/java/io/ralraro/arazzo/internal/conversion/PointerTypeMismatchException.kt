/*
 * Reports a segment applied to a node of the wrong kind, with a message built from PathErrors
 * descriptions of the expected kind and the segment.
 */
package io.ralraro.arazzo.internal.conversion

import kotlin.reflect.KClass

class PointerTypeMismatchException(expected: KClass<*>, segment: PointerSegment) :
    PathException(
        """
    |Expected ${PathErrors.describeKindName(expected)} path segment at '${segment.location}',
    |but found ${PathErrors.describeSegmentOf(segment)} at '${segment.location}'
    """.trimMargin()
    )
