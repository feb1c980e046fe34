package io.ralraro.arazzo.internal.conversion

import kotlin.reflect.KClass

/**
 * Source-aware path segment of a parsed path expression.
 */
sealed class PointerSegment {
    /**
     * Node type this segment expects to step into (map data for keys, list data for indexes).
     */
    abstract val nodeClass: KClass<out StructuredData<*>>
    /**
     * The parse-time source and location are replaced by attachParent. Segments from segmentOf
     * carry an empty location until then.
     */
    abstract val source: String
    abstract val location: String
    abstract fun toNode(): StructuredData<*>

    /**
     * This is a data class so attachParent can copy() in a new source and location. Equality
     * includes both, so the same key from different paths compares unequal.
     */
    data class KeySegment(val key: String, override val source: String, override val location: String) :
        PointerSegment() {
        override val nodeClass: KClass<out StructuredData<*>> = StructuredData.MapData::class
        // Each call returns a new empty map, so created intermediate nodes never share storage.
        override fun toNode(): StructuredData.MapData {
            return StructuredData.MapData(LinkedHashMap())
        }

        override fun toString(): String = "key $key, in $source, at $location"
    }

    data class IndexSegment(val index: Int, override val source: String, override val location: String) :
        PointerSegment() {
        override val nodeClass: KClass<out StructuredData<*>> = StructuredData.ListData::class
        override fun toNode(): StructuredData.ListData {
            return StructuredData.ListData(ArrayList())
        }

        override fun toString(): String = "index $index, in $source, at $location"
    }

    companion object {
        /**
         * Parses a pointer string into source-aware path segments.
         */
        fun parseSegments(path: String): List<PointerSegment> {
            return PointerParser.parseSegments(path)
        }

        /**
         * Converts a pointer string into its normalized dot/bracket path form
         * without source attachments.
         */
        fun normalizePointer(path: String): String {
            return PointerParser.normalizePointer(path)
        }
    }
}
