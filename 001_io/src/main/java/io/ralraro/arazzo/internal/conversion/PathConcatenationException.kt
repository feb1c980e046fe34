/*
 * A path error for two values that cannot be concatenated.
 */
package io.ralraro.arazzo.internal.conversion

class PathConcatenationException(left: String, right: String) : PathException(
    PathErrors.describeUnsupportedType(left, right)
)
