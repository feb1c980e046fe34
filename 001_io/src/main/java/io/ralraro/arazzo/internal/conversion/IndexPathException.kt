/*
 * Path exception whose message PathErrors builds from an index segment and index.
 */
package io.ralraro.arazzo.internal.conversion

class IndexPathException(segment: PointerSegment.IndexSegment, index: Int) :
    PathException(PathErrors.describeUpdateIndex(segment, index))
