/*
 * Takes the next segment and checks its type; reified T lets "is T" work at runtime, and a missing
 * or wrong segment throws IllegalStateException.
 */
package io.ralraro.async.internal.pathing

internal inline fun <reified T: PathSegment> Iterator<PathSegment>.nextSegment(): T {
    check(this.hasNext()) { "Unexpected end of path" }

    val segment = next()
    check(segment is T) {
        "Unexpected path segment at: '$this', expected: ${T::class.simpleName} got ${segment::class.simpleName}"
    }

    return segment
}
