/*
 * Splits a slash-separated path into typed key and index segments, which the lookup, update and
 * pattern-resolution walkers then consume one at a time.
 */
package io.ralraro.async.internal.pathing

sealed interface PathSegment {
    val parsedPath: String

    data class KeySegment(val key: String, override val parsedPath: String) : PathSegment {
        override fun toString(): String = "Key(key=$key, parsedPath=$parsedPath)"
    }

    data class IndexSegment(val index: Int, override val parsedPath: String) : PathSegment {
        override fun toString(): String = "Index(index=$index, parsedPath=$parsedPath)"
    }

    companion object PathParser {
        fun parse(path: String): List<PathSegment> {
            return path.removePrefix("/").split("/").map {
                // "~1" is unescaped before "~0", so "a~01" becomes "a~1" rather than "a/".
                val segment = it.replace("~1", "/").replace("~0", "~")
                // Any segment that parses as an Int, "-1" included, becomes an index, so "/a/0"
                // gives Key(a) then Index(0); each segment keeps the whole input path.
                segment.toIntOrNull()?.let { idx -> IndexSegment(idx, path) } ?: KeySegment(segment, path)
            }
        }
    }
}
