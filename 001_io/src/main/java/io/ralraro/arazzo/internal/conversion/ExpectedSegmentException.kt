/*
 * Reports a path that ended where a segment of the given kind was still expected.
 */
package io.ralraro.arazzo.internal.conversion

import kotlin.reflect.KClass

class ExpectedSegmentException(kind: KClass<*>) : PathException(
    """
    |Expected ${PathErrors.describeKindName(kind)} path segment but the path ended
    """.trimMargin()
)
