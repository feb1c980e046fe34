/*
 * A path error whose message describes an index that could not be modified.
 */
package io.ralraro.arazzo.internal.conversion

class IndexedPathException(index: PointerSegment.IndexSegment, value: Int, detail: String) : PathException(
    PathErrors.describeCannotModifyIndex(index, value, detail)
)
