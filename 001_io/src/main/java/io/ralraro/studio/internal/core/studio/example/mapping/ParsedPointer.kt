/*
 * Parses a JSON Pointer string into a Jackson JsonPointer plus its list of property names, then
 * answers OpenAPI-shaped questions from those names. Instances come from parse, and each query
 * scans the stored names for the first "responses" or "requestBody" entry. Failures come back as
 * INVALID_SOURCE EditResult failures, not exceptions.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.PointerUtils
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.flatMap
import io.ralraro.studio.internal.core.studio.document.edit.map

internal data class ParsedPointer(
    val pointer: JsonPointer,
    private val segments: List<String>,
) {
    /**
     * For segments [paths, /pets, get, responses, 200] this gives "200"; it gives null when
     * "responses" is absent or is the last segment.
     */
    fun getResponseCode(): String? {
        val index = segments.indexOf("responses")
        if (index < 0) return null
        return segments.getOrNull(index + 1)
    }

    fun getResponsePointer(): JsonPointer? {
        val index = segments.indexOf("responses")
        // In that example the index is 3, so the result keeps the first five segments and ends at
        // the status.
        if (index < 0 || index + 1 !in segments.indices) return null
        return prefix(index + 2)
    }

    fun getRequestMediaType(): EditResult<String?> {
        val index = segments.indexOf("requestBody")
        // A missing requestBody is not an error here, unlike a missing responses in
        // getResponseMediaType.
        if (index < 0) return EditResult.Success(null)
        return findMediaType(index, label = "Request", required = true)
    }

    fun getResponseMediaType(): EditResult<String?> {
        val index = segments.indexOf("responses")
        if (index < 0) return error("Response pointer '$pointer' has no responses segment.")
        // The search starts from the status index, so an absent content segment yields
        // Success(null) instead of a failure.
        return findMediaType(index + 1, label = "Response", required = false)
    }

    // Replaces the status code segment that follows "responses" with "default".
    fun withDefaultResponse(): ParsedPointer {
        val index = segments.indexOf("responses")
        return fromSegments(segments.mapIndexed { currentIndex, segment ->
            if (currentIndex == index + 1) "default" else segment
        })
    }

    // Looks for the first "content" segment after start; the segment after it is the media type.
    private fun findMediaType(start: Int, label: String, required: Boolean): EditResult<String?> {
        // Only indices after start count, so the anchor segment itself is never matched.
        val contentIndex = segments.indices.firstOrNull { it > start && segments[it] == "content" }
            ?: return if (required) error("$label selection '$pointer' is not a media type pointer.") else EditResult.Success(null)
        // A trailing content segment with nothing after it fails even when required is false.
        val mediaType = segments.getOrNull(contentIndex + 1)
            ?: return error("$label selection '$pointer' is missing a media type.")
        return EditResult.Success(mediaType)
    }

    private fun prefix(count: Int): JsonPointer = toPointer(segments.take(count))

    private fun fromSegments(segs: List<String>): ParsedPointer =
        ParsedPointer(toPointer(segs), segs)

    private fun toPointer(segs: List<String>): JsonPointer =
        segs.fold(JsonPointer.empty()) { acc, segment -> acc.appendProperty(segment) }

    companion object {
        /**
         * A failure from PointerUtils or from collectProperties short-circuits through flatMap and
         * map.
         */
        fun parse(input: String): EditResult<ParsedPointer> =
            PointerUtils.toJsonPointer(input).flatMap { pointer ->
                collectProperties(input, pointer).map { properties -> ParsedPointer(pointer, properties) }
            }

        // Walks the pointer segment by segment; a segment without a property name yields null.
        private fun collectProperties(context: String, pointer: JsonPointer): EditResult<List<String>> {
            // tail() drops the head segment at each step, and the walk ends at the empty pointer,
            // where matches() is true.
            val properties = generateSequence(pointer) { it.tail() }
                .takeWhile { !it.matches() }
                .map { it.matchingProperty }
                .toList()
            // A single segment with no property name rejects the whole pointer instead of being
            // dropped.
            if (properties.any { it == null }) return error("Pointer '$context' contains a non-property segment.")
            return EditResult.Success(properties.filterNotNull())
        }

        private fun <T> error(message: String): EditResult<T> = EditResult.factory.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
