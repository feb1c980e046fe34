/*
 * Reports a query parameter whose name equals a property of a form-exploded object query parameter
 * in the same operation, since form explosion sends each property as its own query key. For each
 * operation, apply keeps a map from exploded property names to their owning parameter and a list
 * of plain query parameters seen so far, and checkQueryParam updates both in parameter order. A
 * plain parameter seen after the exploded one is reported at once; one seen before it is reported
 * by reportCollisions when the exploded parameter arrives.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.NodeFilter
import io.ralraro.linter.internal.entries.ParameterEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class QueryParamCollisionRule : LintRule {
    override fun configFor(strictness: Strictness): RuleConfig =
        super.severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override val ruleId: String = "query-param-collision"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.Ralraro

    override fun apply(context: LintContext, config: RuleConfig) {
        val semanticModel = context.semanticModel

        for (operation in semanticModel.operations()) {
            // Both collections are rebuilt for each operation, so collisions are found only within
            // one operation.
            val standalone = mutableListOf<Pair<String, SourceLocation>>()
            val exploded = mutableMapOf<String, String>()

            for (param in NodeFilter.filterNodes(context, operation)) {
                checkQueryParam(context, config, param, exploded, standalone)
            }
        }
    }

    private fun checkQueryParam(
        context: LintContext,
        config: RuleConfig,
        param: ParameterEntry,
        exploded: MutableMap<String, String>,
        standalone: MutableList<Pair<String, SourceLocation>>
    ) {
        // Parameters whose location does not resolve, that are not in query, that lack a name or
        // lack an object schema are ignored, plain parameters included.
        val node: JsonNode = context.syntaxModel.resolveNode(param.location) ?: return
        if (node.path("in").asText(null) != "query") return

        val paramName = node.path("name").asText(null) ?: return
        val schema = node.path("schema")
        if (!schema.isObject) return

        if (SchemaUtils.isFormExplodedObjectQueryParam(node)) {
            // Drops plain parameters that already collided with an earlier exploded parameter and
            // were reported, so the pass below does not report them twice.
            standalone.removeAll { exploded.containsKey(it.first) }
            collectFormExplodedProperties(schema, paramName, exploded)
            // Example: a plain filter followed by an exploded obj with properties filter and page
            // reports filter here as obj.filter.
            reportCollisions(context, config, standalone, exploded)
            return
        }

        // A name already claimed by an exploded parameter is reported immediately, naming the
        // first owner.
        val explodedOwner = exploded[paramName]
        if (explodedOwner == null) {
            standalone.add(paramName to param.location)
            return
        }

        context.reportProblem(
            ruleId = ruleId,
            config = config,
            message = "Query parameter $paramName conflicts with form-exploded object query parameter $explodedOwner.$paramName",
            location = param.location
        )

        // The parameter is recorded as standalone even after a report. It is dropped before the
        // next exploded parameter is checked, since it has already been reported.
        standalone.add(paramName to param.location)
    }

    private fun collectFormExplodedProperties(
        schema: JsonNode,
        parameterName: String,
        exploded: MutableMap<String, String>
    ) {
        val properties = schema.path("properties")
        // A missing or non-object properties node adds nothing, though the caller still runs its
        // removal and report pass.
        if (!properties.isObject) return

        // putIfAbsent keeps the first exploded parameter that declared a property, so later
        // reports name that owner.
        properties.fieldNames().forEach { propertyName ->
            exploded.putIfAbsent(propertyName, parameterName)
        }
    }

    private fun reportCollisions(
        context: LintContext,
        config: RuleConfig,
        standalone: List<Pair<String, SourceLocation>>,
        exploded: Map<String, String>
    ) {
        standalone.forEach { (paramName, location) ->
            val explodedOwner = exploded[paramName] ?: return@forEach
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Query parameter $paramName conflicts with form-exploded object query parameter $explodedOwner.$paramName",
                location = location
            )
        }
    }
}
