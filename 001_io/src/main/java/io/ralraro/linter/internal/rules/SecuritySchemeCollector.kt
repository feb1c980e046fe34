/*
 * Gathers named security schemes from both components.securitySchemes and the root
 * securityDefinitions object as name, node and location triples. Each location points at the
 * container, and callers append the scheme name with child. Component schemes come before
 * definitions, and a name present in both appears twice.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.model.SourceLocation

internal object SecuritySchemeCollector {
    fun collectSchemes(context: LintContext): List<Triple<String, JsonNode, SourceLocation>> {
        // Without a parsed document there is nothing to collect.
        val root = context.syntaxModel.getDocument() ?: return emptyList()
        val components = root.path("components").path("securitySchemes")
        // Absent keys yield a missing node rather than null, so the isObject check also skips
        // non-object values.
        val schemes = if (components.isObject) {
            components.properties().map { (name, node) ->
                Triple(name, node, SourceLocation(context.semanticModel.document.source, "#/components/securitySchemes"))
            }
        } else {
            emptyList()
        }
        val defs = root.path("securityDefinitions")
        val definitions = if (defs.isObject) {
            defs.properties().map { (name, node) ->
                Triple(name, node, SourceLocation(context.semanticModel.document.source, "#/securityDefinitions"))
            }
        } else {
            emptyList()
        }
        return schemes + definitions
    }
}
