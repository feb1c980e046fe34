/*
 * Describes one node of an OpenAPI tree walk: its location, JSON value, kind and key, and where
 * referenced content originated and which $ref led there.
 */
package io.ralraro.linter.internal.engine.rule

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

data class AstVisitContext(
    val location: SourceLocation,
    val node: JsonNode,
    val kind: OpenApiNodeKind,
    val key: String? = null,
    val origin: SourceLocation = location,
    val refSite: SourceLocation? = null,
    val referencedFrom: SourceLocation? = null
) {
    /**
     * Builds a child context that does not inherit origin, refSite or referencedFrom; origin falls
     * back to the child location.
     */
    fun withChild(
        childName: String,
        node: JsonNode,
        kind: OpenApiNodeKind,
        key: String? = childName
    ): AstVisitContext {
        return AstVisitContext(
            location = location.child(childName),
            node = node,
            kind = kind,
            key = key
        )
    }
}
