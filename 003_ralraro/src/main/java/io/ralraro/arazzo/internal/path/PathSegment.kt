/*
 * Turns a textual path into typed segments: integer parts become Index, other parts become Key,
 * and each segment carries the normalized whole path and the prefix ending at itself. A path
 * containing a slash is split pointer-style, with '#', '.' and '/' all acting as separators and
 * ~1/~0 unescaped. Any other path is scanned for plain keys and bracketed indices. Each segment
 * names the DataNode subclass it expects and can build an empty one.
 */
package io.ralraro.arazzo.internal.path

import io.ralraro.arazzo.internal.async.ValueUtils
import kotlin.reflect.KClass

sealed class PathSegment {

    abstract val segmentType:  KClass<out DataNode<*>>

    abstract fun createEmptyNode(): DataNode<*>

    companion object {
        // Either a plain key or a bracketed index such as [0]
        private val segmentPattern = Regex("""([^\[\].]+)|\[(-?\d+)]""")
        private const val SEPARATOR = "/"

        fun parse(path: String): List<PathSegment> {
            if (path.isBlank()) return emptyList()
            val parsedPath = ValueUtils.normalizePath(path)
            // The slash test looks at the raw path, while parsing uses the normalized one.
            val segments = if (path.contains(SEPARATOR)) parseJsonPointer(parsedPath)
            else parseBracketed(parsedPath)
            // Non-blank input that yields no segments is rejected rather than returned as an empty
            // list.
            if (segments.isEmpty()) throw IllegalArgumentException("Invalid path: $path")
            return segments
        }

        private fun parseJsonPointer(path: String): List<PathSegment> {
            return path
                .replace('#', '/')
                .replace('.', '/')
                .split(SEPARATOR)
                .filter { it.isNotBlank() }
                .map { it.replace("~1", "/").replace("~0", "~") }
                .fold(emptyList()) { acc, it ->
                    val last = acc.lastOrNull()
                    val pathSoFar = listOfNotNull(last?.pathSoFar, it).joinToString(SEPARATOR)
                    // Any integer part, including negative ones, becomes an Index; parts "a", "0",
                    // "b" give pathSoFar values "a", "a/0" and "a/0/b".
                    if (it.toIntOrNull() != null) acc + Index(it.toInt(), path, pathSoFar)
                    else acc + Key(it, path, pathSoFar)
                }
        }

        private fun parseBracketed(path: String): List<PathSegment> {
            return segmentPattern.findAll(path).fold(emptyList()) { acc, group ->
                val last = acc.lastOrNull()
                val pathSoFar = joinPaths(last?.pathSoFar ?: "", group.value)
                when {
                    group.groups[1] != null -> acc + Key(group.groupValues[1], path, pathSoFar)
                    // For "items[2].id" the matches are items, [2] and id, giving Key, Index 2,
                    // Key; the dots between them match neither group and are skipped.
                    group.groups[2] != null -> acc + Index(group.groupValues[2].toInt(), path, pathSoFar)
                    else -> throw IllegalStateException("Invalid key segment: ${group.value}")
                }
            }
        }

        // A Key, Index 0, Key sequence renders as "a[0].b"; the dot before a leading Key is
        // removed.
        fun toExpression(path: String): String {
            return parse(path).joinToString(separator = "") { segment ->
                when (segment) {
                    is Key -> ".${segment.key}"
                    is Index -> "[${segment.index}]"
                }
            }.removePrefix(".")
        }
    }

    /**
     * pathSoFar is the prefix ending at this segment, which expectSegment reports when a segment
     * has the wrong type.
     */
    abstract val parsedPath: String
    abstract val pathSoFar: String

    data class Key(
        val key: String,
        override val parsedPath: String,
        override val pathSoFar: String
    ) : PathSegment() {
        override val segmentType: KClass<out DataNode<*>> = DataNode.MapNode::class

        override fun createEmptyNode(): DataNode.MapNode = DataNode.MapNode(mutableMapOf())
    }

    data class Index(
        val index: Int,
        override val parsedPath: String,
        override val pathSoFar: String
    ) : PathSegment() {
        override val segmentType: KClass<out DataNode<*>> = DataNode.ListNode::class

        override fun createEmptyNode(): DataNode.ListNode = DataNode.ListNode(mutableListOf())
    }
}
