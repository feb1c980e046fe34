/*
 * Bundles four lists into one value: responses, request bodies, media types and located examples.
 */
package io.ralraro.linter.internal.engine.tree

internal data class RawTraversalCache(
    val responses: List<ResponseEntry>,
    val requestBodies: List<RequestBodyEntry>,
    val mediaTypes: List<MediaTypeEntry>,
    val examples: List<LocatedExample>,
)
