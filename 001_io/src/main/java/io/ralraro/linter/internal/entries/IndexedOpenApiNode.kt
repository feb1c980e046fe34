/*
 * One entry in a node index, giving its ordinal, location, Jackson node, kind, optional key and
 * origin, plus nullable reference sites and a parent that is linked by ordinal rather than by
 * object.
 */
package io.ralraro.linter.internal.entries

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.SourceLocation

internal data class IndexedOpenApiNode(
    val ordinal: Int,
    val location: SourceLocation,
    val node: JsonNode,
    val kind: OpenApiNodeKind,
    val key: String?,
    val origin: SourceLocation,
    val refSite: SourceLocation?,
    val referencedFrom: SourceLocation?,
    val parentOrdinal: Int?
)
