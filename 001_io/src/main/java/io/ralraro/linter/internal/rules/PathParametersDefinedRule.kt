/*
 * Cross-checks path templates against path parameters in both directions. The first pass collects
 * each object parameter with `in: path` and a non-blank name. It tags each one with its enclosing
 * path key and with its operation key, which is null for path-level parameters. Parameters whose
 * name is not a braced placeholder in their path are reported. Then, for each operation, every
 * placeholder declared neither at path level nor on that operation is reported.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation
import kotlin.text.Regex

internal class PathParametersDefinedRule : LintRule {
    override val ruleId: String = "path-parameters-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        val pathParameters = context.syntaxModel.findNodesByType(OpenApiNodeKind.PARAMETER).mapNotNull { entry ->
            if (!entry.node.isObject) return@mapNotNull null
            if (entry.node["in"]?.asText() != "path") return@mapNotNull null
            val name = entry.node["name"]?.asText()?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            // Triple holds the path key (empty without a path-item ancestor), the operation key or
            // null, and the definition.
            Triple(
                context.syntaxModel.findAncestorByType(entry, OpenApiNodeKind.PATH_ITEM)?.key.orEmpty(),
                context.syntaxModel.findAncestorByType(entry, OpenApiNodeKind.OPERATION)?.key,
                PathParamDefinition(
                    name = name,
                    location = entry.location.child("name"),
                    origin = entry.refSite
                )
            )
        }

        // A parameter with no operation ancestor is path-level and is grouped by path key alone.
        val pathLevelParameters = pathParameters.filter { (_, operationName, _) -> operationName == null }
            .groupBy({ (path, _, _) -> path }, { (_, _, parameter) -> parameter })
        // Operation-level parameters are keyed by the pair of path and operation name, so a
        // declaration on get does not cover post.
        val operationLevelParameters = pathParameters.filter { (_, operationName, _) -> operationName != null }
            .groupBy({ (path, operationName, _) -> path to operationName!! }, { (_, _, parameter) -> parameter })

        pathParameters.forEach { (path, _, parameter) ->
            if (parameter.name in extractPathParams(path)) return@forEach
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Path parameter `${parameter.name}` is not used in the path `$path`.",
                location = parameter.location,
                reportOn = parameter.origin
            )
        }

        context.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach { operationEntry ->
            val path = context.syntaxModel.findAncestorByType(operationEntry, OpenApiNodeKind.PATH_ITEM)?.key.orEmpty()
            val operationName = operationEntry.key ?: return@forEach
            val expectedPathParameters = extractPathParams(path)
            if (expectedPathParameters.isEmpty()) return@forEach

            val declaredByPathLevel = pathLevelParameters[path].orEmpty().map { it.name }.toSet()
            val declaredByOperationLevel = operationLevelParameters[path to operationName].orEmpty().map { it.name }.toSet()

            // Placeholders are not deduplicated, so an undeclared "id" in "/a/{id}/b/{id}" is
            // reported twice.
            expectedPathParameters.filterNot { parameterName ->
                parameterName in declaredByPathLevel || parameterName in declaredByOperationLevel
            }.forEach { missingParameter ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "The operation does not define the path parameter `{$missingParameter}` expected by path `$path`.",
                    location = operationEntry.location.child("parameters"),
                    reportOn = operationEntry.referencedFrom
                )
            }
        }
    }

    private fun extractPathParams(input: String): List<String> {
        return pathParamPattern.findAll(input).map { it.groupValues[1] }.toList()
    }

    /**
     * location points at the parameter's name field, and origin carries the entry's refSite for
     * reporting.
     */
    private data class PathParamDefinition(
        val name: String,
        val location: SourceLocation,
        val origin: SourceLocation?
    )

    private companion object {
        /**
         * Group 1 captures the text between braces, limited to letters, digits, underscore, dot
         * and hyphen, so "{user id}" is not a placeholder.
         */
        val pathParamPattern: Regex = "\\{([a-zA-Z0-9_.-]+)}".toRegex()
    }
}
