/*
 * Pulls the next segment and checks its subtype, failing with that segment's pathSoFar on a
 * mismatch or when the path has ended.
 */
package io.ralraro.arazzo.internal.path

inline fun <reified T: PathSegment> Iterator<PathSegment>.expectSegment(): T {
    if (!hasNext()) throw IllegalStateException("Unexpected end of path")
    val next = next()
    if (next is T) return next

    val path = next.pathSoFar
    throw IllegalStateException("Unexpected path segment at: '$path', expected: ${T::class.simpleName} got ${next::class.simpleName}")
}
