/*
 * Checks a recorded request/response against an expected value found by a path. Each predicate
 * normalizes its path once, mapping segment names through a lowercase keyword table up to and
 * including the first reserved keyword. matches then reads the value with the operator's get and
 * compares unformatted strings. parsePredicates builds one predicate per map entry and combines
 * the parse results through listFold.
 */
package io.ralraro.openapi.messages.handler

import io.ralraro.core.BreadCrumb
import io.ralraro.core.jsonoperator.PathSegment
import io.ralraro.core.jsonoperator.PathSegment.Key
import io.ralraro.core.jsonoperator.RequestResponseOperator
import io.ralraro.core.jsonoperator.RootMutableJsonOperator
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.listFold
import io.ralraro.core.value.Value

data class RetrievePredicate(val path: List<PathSegment>, val value: Value) {
    /**
     * Computed once when the predicate is built; matches reads through this path, never the raw
     * one.
     */
    val filteredPath = normalizePath(path)

    /**
     * Any exception from get or finalizeValue, or a null finalized value, gives false; otherwise
     * the values match only when their unformatted strings are equal.
     */
    fun matches(operator: RequestResponseOperator): Boolean {
        return runCatching {
            operator.get(filteredPath).let {
                RootMutableJsonOperator.finalizeValue(it).value.getOrNull()
            }
        }.getOrNull()?.let {
            it.toUnformattedString() == value.toUnformattedString()
        } ?: false
    }

    companion object {
        /**
         * Lowercased so that the reserved-keyword check ignores case.
         */
        private val specialKeywords = setOf(
            BreadCrumb.PATH.value, BreadCrumb.QUERY.value, BreadCrumb.HEADER.value, BreadCrumb.BODY.value
        ).map { it.lowercase() }.toSet()

        /**
         * Keys are lowercased so lookup ignores case; the parameters entry maps to a blank Key,
         * which resolveSegments then drops from the path.
         */
        private val keyMappings = mapOf(
            "METHOD" to Key("method", "method"),
            "STATUS" to Key("statusCode", "statusCode"),
            BreadCrumb.PARAMETERS.value to Key("", ""),
            BreadCrumb.RESPONSE.value to Key("response", "response"),
            BreadCrumb.REQUEST.value to Key("request", "request"),
            BreadCrumb.BODY.value to Key("body", "body"),
            BreadCrumb.PATH.value to Key("url", "url"),
            BreadCrumb.HEADER.value to Key("header", "header"),
            BreadCrumb.PARAM_QUERY.value to Key("query", "query"),
            BreadCrumb.QUERY.value to Key("query", "query"),
        ).mapKeys { it.key.lowercase() }


        fun parsePredicates(map: Map<String, Value>): ReturnValue<List<RetrievePredicate>> {
            val results = map.map { (key, value) ->
                runCatching { PathSegment.parsePath(key).value }.let {
                    return@let it.fold(
                        onSuccess = {
                            if (key.isNotBlank() && it.isEmpty()) {
                                // A non-blank key that parses to no segments is rejected with the
                                // same message as a parse exception, while a blank key with no
                                // segments is accepted.
                                return@let HasFailure<RetrievePredicate>("Invalid predicate path: '$key'")
                            }

                            HasValue(RetrievePredicate(it, value))
                        },
                        onFailure = {
                            return@let HasFailure<RetrievePredicate>("Invalid predicate path: '$key'")
                        }
                    )
                }
            }
            return listFold(results)
        }
    }

    // Only segments up to and including the first reserved keyword are resolved; the rest are kept as they are
    private fun normalizePath(segments: List<PathSegment>): List<PathSegment> {
        val firstSpecialIndex = segments.indexOfFirst { isReservedSegment(it) }
        if (firstSpecialIndex == -1) return resolveSegments(segments)

        // Example: for segments request, header, body, the segments request and header are
        // resolved and body is kept as given, so a header named like a keyword is not remapped to
        // the body key.
        return resolveSegments(segments.subList(0, firstSpecialIndex + 1)) + segments.subList(firstSpecialIndex + 1, segments.size)
    }

    /**
     * The previous segment passed in is the raw one, so parameters followed by path becomes Key
     * path, while path anywhere else maps to url.
     */
    private fun resolveSegment(segment: PathSegment, previous: PathSegment?): PathSegment {
        val key = segment.internalPointerRepresentation.lowercase()
        val previousKey = previous?.internalPointerRepresentation?.lowercase()

        // If 'path' comes under 'parameters' group we override it
        val isPath = (key == BreadCrumb.PATH.value.lowercase() && previousKey == BreadCrumb.PARAMETERS.value.lowercase())
        if (isPath) {
            return Key("path", "path") // Override
        }

        return keyMappings[key] ?: segment
    }

    private fun isReservedSegment(segment: PathSegment): Boolean {
        return segment.internalPointerRepresentation.lowercase() in specialKeywords
    }

    private fun isNotBlank(segment: PathSegment): Boolean {
        return segment.internalPointerRepresentation.isNotBlank()
    }


    private fun resolveSegments(segments: List<PathSegment>): List<PathSegment> {
        return segments.mapIndexedNotNull { index, segment ->
            val prev = segments.getOrNull(index - 1)
            // Blank results, such as the mapped parameters segment, are left out, so parameters,
            // path, id resolves to path, id.
            resolveSegment(segment, prev).takeIf { isNotBlank(it) }
        }
    }

}
