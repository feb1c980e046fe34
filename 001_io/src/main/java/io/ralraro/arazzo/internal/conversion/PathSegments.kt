package io.ralraro.arazzo.internal.conversion

// Takes the next segment from the iterator, requiring it to be of the expected segment type.
internal inline fun <reified P : PointerSegment> nextSegment(iterator: Iterator<PointerSegment>): P {
    // Consumes exactly one segment; throws when none remain or when it has another kind.
    if (!iterator.hasNext()) throw ExpectedSegmentException(P::class)
    val segment = iterator.next()
    if (segment is P) return segment
    throw PointerTypeMismatchException(P::class, segment)
}
