package io.ralraro.arazzo.internal.update

/**
 * What a resolver carries down the value tree: the remaining path segments, the update context or
 * the placeholder resolver function.
 */
class PathCursor<T>(val remaining: T) {
    val context: T get() = remaining
}
