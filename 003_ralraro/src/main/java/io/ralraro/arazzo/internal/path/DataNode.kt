/*
 * Builds and reads a mutable tree of scalars, lists, maps and placeholders, addressed by path
 * segments parsed from a name. Writes go through insertAtName, which parses the name and descends
 * one segment at a time: maps create missing children shaped by the next segment, and lists pad
 * gaps with placeholders. A placeholder holds a slot until a later insert fills it. Reading
 * converts the tree to JSON Values or plain Kotlin lists and maps, and any unfilled placeholder
 * takes the caller's fallback or fails.
 */
package io.ralraro.arazzo.internal.path

import io.ralraro.arazzo.internal.path.PathSegment.IndexSegment
import io.ralraro.arazzo.internal.path.PathSegment.KeySegment
import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import kotlin.reflect.KClass

sealed class DataNode<T>() {

    /**
     * A null fallback means there is none, so an unfilled placeholder throws; unlike toRaw, null
     * cannot be used as a fill value here.
     */
    abstract fun toValue(sentinelValue: Value? = null): Value
    // Sentinel means no fallback was given, so unresolved placeholders fail
    abstract fun toRaw(sentinelValue: Any? = Sentinel): T
    protected abstract fun insertAtSegments(segments: List<PathSegment>, value: Any?, overwrite: Boolean)

    protected fun requireNonEmpty(segments: List<PathSegment>) {
        require(segments.isNotEmpty()) { "Empty path segments for ${this::class.simpleName}" }
    }

    /**
     * Throws TypeMismatchException when the head segment is not of type T, for example a key
     * segment reaching a list.
     */
    protected inline fun <reified T : PathSegment> List<PathSegment>.splitFirst(): Pair<T, List<PathSegment>> {
        requireNonEmpty(this)
        val first = this.first()
        if (first !is T) throw TypeMismatchException(T::class, first::class)
        return Pair(first, this.drop(1))
    }

    /**
     * Rejects a segment whose declared segmentType is not this node's class.
     */
    protected fun checkType(expected: KClass<out DataNode<*>>, segment: PathSegment) {
        if(expected != segment.segmentType) throw TypeMismatchException(expected, segment.segmentType)
    }

    data class ScalarData(val value: Any?) : DataNode<Any?>() {
        override fun insertAtSegments(segments: List<PathSegment>, input: Any?, overwrite: Boolean): Unit = throw UnsupportedOperationException("ScalarData does not support insertAtSegments")
        override fun toValue(input: Value?): Value = parsedScalarValue(value?.toString())
        override fun toRaw(input: Any?): Any? = value
    }

    data class ListData(val list: MutableList<DataNode<*>> = mutableListOf()) : DataNode<Any?>() {
        /**
         * Example: with a one-element list and index 3 as the last segment, appendUpTo adds
         * placeholders at 1, 2 and 3, and setAt then fills slot 3.
         */
        override fun insertAtSegments(segments: List<PathSegment>, value: Any?, overwrite: Boolean) {
            val (first, rest) = segments.splitFirst<IndexSegment>()
            checkType(this::class, first)
            appendUpTo(first)
            if(rest.isEmpty()) return setAt(first, value, overwrite)
            nodeAt(first.index).insertAtSegments(rest, value, overwrite)
        }

        /**
         * The range is empty when the index is already inside the list, so existing slots are
         * never replaced here.
         */
        private fun appendUpTo(segment: IndexSegment) {
            if(segment.index < 0) throw IndexOutOfBoundsException("Negative index: ${segment.index}")
            (list.size..segment.index).forEach {
                list.add(PlaceHolderData(pathSegment = segment.copy(index = it)))
            }
        }

        private fun setAt(segment: IndexSegment, value: Any?, overwrite: Boolean) {
            if(segment.index < 0 || segment.index >= list.size) throw IndexOutOfBoundsException("Invalid index: ${segment.index}")
            val newNode = wrap(value)
            // Any PlaceHolderData slot is replaced, filled or not; other nodes are replaced only
            // when overwrite is set.
            if(list[segment.index] is PlaceHolderData || overwrite) list[segment.index] = newNode
        }

        private fun nodeAt(index: Int): DataNode<*> {
            return list.getOrNull(index) ?: throw IndexOutOfBoundsException("Missing index: $index")
        }

        /**
         * Every element is converted with the same fallback, so each unfilled placeholder in the
         * list gets that one value.
         */
        override fun toValue(value: Value?): Value = toJsonArray(value)

        fun toJsonArray(value: Value?): JSONArrayValue {
            return JSONArrayValue(list.map { it.toValue(value) })
        }

        override fun toRaw(value: Any?): Any? = toRawList(value)

        fun toRawList(value: Any?): List<Any?> {
            return list.map { it.toRaw(value) }
        }
    }

    data class MapData(val map: MutableMap<String, DataNode<*>> = LinkedHashMap()) : DataNode<Any?>() {
        override fun insertAtSegments(segments: List<PathSegment>, value: Any?, overwrite: Boolean) {
            val (first, rest) = segments.splitFirst<KeySegment>()
            checkType(this::class, first)
            if(rest.isEmpty()) {
                // With overwrite false, an existing key keeps its node, so the first write wins.
                if(map.containsKey(first.key) && !overwrite) return
                map[first.key] = wrap(value)
                return
            }
            // A missing intermediate key gets an empty node shaped by the next segment, so the
            // walk can continue.
            map.getOrPut(first.key) { rest.first().createEmptyNode() }.insertAtSegments(rest, value, overwrite)
        }

        override fun toValue(value: Value?): Value = toJsonObject(value)

        fun toJsonObject(value: Value?): JSONObjectValue {
            return JSONObjectValue(map.mapValues { it.value.toValue(value) })
        }

        override fun toRaw(value: Any?): Any? = toRawMap(value)

        fun toRawMap(value: Any?): Map<String, Any?> {
            return map.mapValues { it.value.toRaw(value) }
        }
    }

    data class PlaceHolderData(private var data: DataNode<*>? = null, val pathSegment: PathSegment) : DataNode<Any?>() {
        override fun insertAtSegments(segments: List<PathSegment>, value: Any?, overwrite: Boolean) {
            // Once filled, the placeholder only forwards, so the node it created keeps all later
            // writes.
            if(data != null) return data!!.insertAtSegments(segments, value, overwrite)
            if(segments.isEmpty()) {
                data = wrap(value)
                return
            }
            // The first segment picks the node type, and the full segment list is passed on so
            // that node consumes it.
            val (first, _) = segments.splitFirst<PathSegment>()
            data = first.createEmptyNode()
            data?.insertAtSegments(segments, value, overwrite)
        }

        private fun placeholderError(): Exception {
            return Exception("""
                Placeholder value at path segment: $pathSegment has not been replaced yet.
            """.trimIndent())
        }

        override fun toValue(value: Value?): Value {
            if(data != null) return data?.toValue(value) ?: throw placeholderError()
            if(value == null) throw placeholderError()
            return value
        }

        override fun toRaw(value: Any?): Any? {
            if(data != null) return data!!.toRaw(value)
            // Sentinel means there is no fallback; null or any other value is returned in place of
            // the missing data.
            if(value == Sentinel) throw placeholderError()
            return value
        }
    }

    companion object {
        /**
         * A DataNode is returned as is, not copied; JSON objects and maps become MapData, JSON
         * arrays and lists become ListData, and anything else becomes ScalarData.
         */
        fun wrap(value: Any?): DataNode<*> = when (value) {
            is DataNode<*> -> value
            is JSONObjectValue -> fromMap(value.jsonObject)
            is Map<*, *> -> fromMap(value)
            is JSONArrayValue -> fromList(value.list)
            is List<*> -> fromList(value)
            else -> ScalarData(value)
        }

        fun fromMap(map: Map<*, *>): MapData {
            // Keys are used literally, never parsed as paths, and a non-String key throws
            // IllegalArgumentException.
            require(map.keys.all { it is String }) { "Map keys must be strings" }
            return MapData(map.map { (key, value) -> key.toString() to wrap(value) }.toMap().toMutableMap())
        }

        fun fromStringMap(map: Map<String, Any?>): MapData {
            val node = MapData()
            // Each key is parsed as a path and inserted with overwrite on, so if two keys lead to
            // the same target, the later one wins.
            for((key, value) in map) {
                node.insertAtName(key, value)
            }
            return node
        }

        fun fromList(list: List<*>): ListData {
            return ListData(list.map(::wrap).toMutableList())
        }
    }

    /**
     * Overwrite defaults to true, so a repeated name replaces the earlier value.
     */
    fun insertAtName(name: String, value: Any?, overwrite: Boolean = true) {
        val segments = PathSegment.parse(name)
        insertAtSegments(segments, value, overwrite)
    }
}
