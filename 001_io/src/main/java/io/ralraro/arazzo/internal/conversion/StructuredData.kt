/*
 * Builds a mutable tree of lists, maps, scalars and placeholder slots by inserting values at
 * parsed pointer paths, then resolves that tree into Ralraro Values or into plain Kotlin lists and
 * maps. insert parses a path string into segments, and each container's insertAtSegments consumes
 * its own first segment before passing the rest to a child. Missing children are created from the
 * next segment's toNode. Skipped list positions are filled with placeholders. Incoming data is
 * converted by wrap. On resolution, one fallback argument travels down the whole tree and fills
 * every placeholder left unset.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import kotlin.reflect.KClass

sealed class StructuredData<out T : Any?> {

    // Resolves this structured node into a Ralraro Value.
    // Placeholders that were never filled fall back to the provided value when non-null.
    abstract fun resolveValue(data: Value? = null): Value

    // Resolves this structured node into a native Kotlin representation.
    // Lists become List<Any?>, maps become Map<String, Any?>, scalars return raw.
    abstract fun resolve(data: Any? = PathParserDefaults): @UnsafeVariance T?

    // Inserts using a pre-parsed segment list. Core implementation called by string-based insert.
    protected abstract fun insertAtSegments(
        segments: List<PointerSegment>,
        data: Any?,
        overwrite: Boolean
    )

    /**
     * Stands for a list slot created by padding. It holds nothing until a value or container is
     * inserted at that slot, and pathSegment records the slot's index for the error message.
     */
    internal data class PlaceHolderData(
        private var data: StructuredData<*>? = null,
        val pathSegment: PointerSegment
    ) : StructuredData<Any>() {
        // Once content exists, every later insert goes to it. An empty path stores the wrapped
        // value directly.
        override fun insertAtSegments(segments: List<PointerSegment>, data: Any?, overwrite: Boolean) {
            val current = this.data
            if (current != null) {
                current.insertAtSegments(segments, data, overwrite)
                return
            }

            if (segments.isEmpty()) {
                this.data = wrap(data)
                return
            }

            // The first segment is only read, not dropped: the fresh node gets the full list,
            // because its own insertAtSegments consumes that segment and checks its type.
            val (nextSegment) = splitFirst<PointerSegment>(segments)
            this.data = nextSegment.toNode()
            this.data?.insertAtSegments(segments, data, overwrite)
        }

        private fun missingValueError(): Exception {
            return Exception(
                """
                Placeholder value at path segment: $pathSegment has not been replaced yet.
                """.trimIndent()
            )
        }
        override fun resolveValue(data: Value?): Value {
            // Content is resolved with the same fallback, so unfilled slots nested inside it take
            // it too, as resolve does.
            return this.data?.resolveValue(data) ?: data ?: throw missingValueError()
        }

        // PathParserDefaults is the marker for no fallback, so an unfilled slot throws only then;
        // any other argument, including null, is returned as the slot's value.
        override fun resolve(data: Any?): Any? {
            if (this.data != null) {
                return this.data!!.resolve(data)
            }
            if (data == PathParserDefaults) {
                throw missingValueError()
            }
            return data
        }
    }

    data class ListData(
        val list: MutableList<StructuredData<*>> = mutableListOf()
    ) : StructuredData<List<Any?>>() {
        /**
         * The first segment must be an IndexSegment, and its nodeClass must be ListData. Padding
         * runs before either the final insert or the descent, so itemAt always finds an element.
         */
        override fun insertAtSegments(segments: List<PointerSegment>, data: Any?, overwrite: Boolean) {
            val (segment, rest) = splitFirst<PointerSegment.IndexSegment>(segments)

            checkType(this::class, segment)

            padItems(segment)
            if (rest.isEmpty()) {
                insertItem(segment, data, overwrite)
            } else {
                itemAt(segment.index).insertAtSegments(rest, data, overwrite)
            }
        }

        /**
         * Appends one placeholder for each index from the current size up to the target. For
         * example, size 2 and index 4 adds slots 2, 3 and 4. An index already below size gives a
         * count of zero or less, so nothing is added.
         */
        private fun padItems(segment: PointerSegment.IndexSegment) {
            if (segment.index < 0) {
                throw IndexOutOfBoundsException("Negative index: ${segment.index}")
            }

            val start = list.size
            repeat(segment.index - start + 1) {
                list.add(PlaceHolderData(pathSegment = segment.copy(index = start + it)))
            }
        }

        private fun insertItem(segment: PointerSegment.IndexSegment, data: Any?, overwrite: Boolean) {
            if (segment.index !in list.indices) {
                throw IndexOutOfBoundsException("Invalid index: ${segment.index}")
            }

            val newValue = wrap(data)
            val oldValue = list[segment.index]

            // Placeholders are always replaced, while a real item is kept when overwrite is false.
            if (oldValue !is PlaceHolderData && !overwrite) {
                return
            }

            list[segment.index] = newValue
        }

        private fun itemAt(index: Int): StructuredData<*> {
            return list.getOrNull(index) ?: throw IndexOutOfBoundsException("Missing index: $index")
        }

        /**
         * Every element is resolved with the same fallback, so each unfilled placeholder in the
         * list takes that value.
         */
        fun toJsonArray(data: Value?): JSONArrayValue {
            return JSONArrayValue(list.map { it.resolveValue(data) })
        }

        fun toList(data: Any?): List<Any?> {
            return list.map { it.resolve(data) }
        }

        override fun resolveValue(data: Value?): Value {
            return toJsonArray(data)
        }
        override fun resolve(data: Any?): List<Any?> {
            return toList(data)
        }
    }

    data class MapData(
        val map: MutableMap<String, StructuredData<*>> = mutableMapOf()
    ) : StructuredData<Map<String, Any?>>() {
        /**
         * Requires a KeySegment whose nodeClass is MapData. On the last segment, an existing key
         * is left alone unless overwrite is true.
         */
        override fun insertAtSegments(segments: List<PointerSegment>, data: Any?, overwrite: Boolean) {
            val (segment, rest) = splitFirst<PointerSegment.KeySegment>(segments)
            checkType(this::class, segment)

            val key = segment.key

            if (rest.isEmpty()) {
                if (key in map && !overwrite) {
                    return
                }

                map[key] = wrap(data)
                return
            }

            // A missing intermediate key, or a scalar one when overwrite is true, gets a container
            // chosen by the next segment.
            val existing = map[key]
            // An existing list or map is reused as is. A scalar kept because overwrite is false
            // makes the next insert throw UnsupportedOperationException.
            val node = if (existing == null || (existing is ScalarData && overwrite)) {
                rest.first().toNode().also { map[key] = it }
            } else {
                existing
            }
            node.insertAtSegments(rest, data, overwrite)
        }

        fun toJsonObject(data: Value?): JSONObjectValue {
            return JSONObjectValue(
                map.mapValues { (_, value) -> value.resolveValue(data) }
            )
        }

        fun toMap(data: Any?): Map<String, Any?> {
            return map.mapValues { (_, value) -> value.resolve(data) }
        }

        override fun resolveValue(data: Value?): Value {
            return toJsonObject(data)
        }

        override fun resolve(data: Any?): Map<String, Any?> {
            return toMap(data)
        }
    }

    /**
     * Leaf node that holds any non-container value and ignores the resolution fallback.
     */
    internal data class ScalarData(
        val value: Any?
    ) : StructuredData<Any?>() {
        override fun insertAtSegments(
            segments: List<PointerSegment>,
            data: Any?,
            overwrite: Boolean
        ) {
            throw UnsupportedOperationException(
                "ScalarData does not support insertAtSegments"
            )
        }

        override fun resolveValue(data: Value?): Value {
            // The value goes through toString, so non-string values are converted from their text
            // form.
            return parsedScalarValue(value?.toString())
        }

        override fun resolve(data: Any?): Any? {
            return value
        }
    }

    // Validates segment list is non-empty (structural pre-condition, not a type check).
    protected fun requireNonEmpty(segments: List<PointerSegment>) {
        if (segments.isEmpty()) {
            throw IllegalArgumentException("Empty path segments for ${this::class.simpleName}")
        }
    }

    /**
     * Returns the first segment as type P together with the remaining segments. An empty list
     * throws IllegalArgumentException, and a segment of another type throws TypeMismatchException.
     */
    protected inline fun <reified P : PointerSegment> splitFirst(segments: List<PointerSegment>): Pair<P, List<PointerSegment>> {
        requireNonEmpty(segments)
        val first = segments.first()
        if (first is P) {
            return first to segments.drop(1)
        }
        throw TypeMismatchException(P::class, first::class)
    }
    /**
     * Compares the node's own class with the class the segment maps to, so an index segment aimed
     * at a map fails here.
     */
    protected fun checkType(kClass: KClass<out StructuredData<*>>, segment: PointerSegment) {
        if (kClass != segment.nodeClass) {
            throw TypeMismatchException(kClass, segment.nodeClass)
        }
    }

    /**
     * overwrite defaults to true, so a later insert at the same path replaces the earlier value.
     */
    fun insert(path: String, data: Any?, overwrite: Boolean = true) {
        insertAtSegments(PointerSegment.parseSegments(path), data, overwrite)
    }

    companion object {
        /**
         * Each key is parsed as a path instead of being stored as a literal key, so keys can build
         * nested structure. Inserts run in iteration order with overwrite true, so the later entry
         * wins on conflict.
         */
        fun fromMap(map: Map<String, Any?>): MapData {
            val mapData = MapData()
            map.forEach { (key, value) ->
                mapData.insert(key, value)
            }
            return mapData
        }
        /**
         * An existing StructuredData is returned as the same instance rather than copied. JSON
         * arrays and objects are unpacked through their list and jsonObject members.
         */
        fun wrap(data: Any?): StructuredData<*> {
            return when (data) {
                is List<*> -> data.toListData()
                is Map<*, *> -> data.toMapData()
                is JSONArrayValue -> data.list.toListData()
                is JSONObjectValue -> data.jsonObject.toMapData()
                is StructuredData<*> -> data
                else -> ScalarData(data)
            }
        }

        fun List<*>.toListData(): ListData {
            return ListData(mapTo(mutableListOf()) { wrap(it) })
        }

        /**
         * Unlike fromMap, keys here are stored literally and not parsed as paths. require throws
         * IllegalArgumentException if any key is not a String.
         */
        fun Map<*, *>.toMapData(): MapData {
            require(keys.all { it is String }) {
                "Map keys must be strings"
            }
            return MapData(
                map = entries.associate {
                    it.key.toString() to wrap(it.value)
                }.toMutableMap()
            )
        }
    }
}
