/*
 * Reports security requirement names that match no defined scheme, both in the root requirements
 * and in each operation's requirements. It also reports operations that have no security at either
 * level, unless a configured exception matches them. Root-level security is worked out once,
 * before the operations are walked. Exceptions affect only that missing-security report, never the
 * undefined-name reports.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class SecurityDefinedRule : LintRule {
    override val ruleId = "security-defined"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.SECURITY
    override val context = LintScope.R

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemeNames = context.syntaxModel.getSecuritySchemeNames()
        // If the option is missing or is not a list, this gives an empty list, and list entries
        // that are not maps are dropped.
        val exceptions = (config.options["exceptions"] as? List<*>)?.mapNotNull { it as? Map<*, *> }.orEmpty()
        // An explicit root "security" key counts even when its requirement list is empty. A null
        // document fails the equality check against true.
        val hasRootSecurity = context.syntaxModel.getSecurityRequirements().isNotEmpty() || context.syntaxModel.getDocument()?.has("security") == true
        // The index is the requirement's position in the root list, so the pointer takes the form
        // #/security/0/name.
        context.syntaxModel.getSecurityRequirements().forEachIndexed { index, names ->
            names.filterNot { it in schemeNames }.forEach { name ->
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "There is no `$name` security scheme defined.",
                    SourceLocation(context.semanticModel.document.source, "#/security/$index/$name")
                )
            }
        }
        // The exception is computed per operation, but it is consulted only in the check below.
        context.syntaxModel.getOperations().forEach { operation ->
            val isException = exceptions.any { it.matchesException(operation.path, operation.method) }
            // Each undefined name in each requirement gets its own report, appended under the
            // operation's own pointer.
            operation.securityRequirementNames.forEachIndexed { index, names ->
                names.filterNot { it in schemeNames }.forEach { name ->
                    reportProblem(
                        context,
                        ruleId,
                        config,
                        "There is no `$name` security scheme defined.",
                        operation.location.copy(pointer = "${operation.location.pointer}/security/$index/$name")
                    )
                }
            }
            // The field flag lets an operation that declares an empty security list count as
            // secured.
            val hasOperationSecurity = operation.hasSecurityField || operation.securityRequirementNames.isNotEmpty()
            // For example, with no root security, an operation lacking security and no matching
            // exception gets one report at the operation's location.
            if (!hasRootSecurity && !hasOperationSecurity && !isException) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Every operation should have security defined on it or on the root level.",
                    operation.location
                )
            }
        }
    }

    // An exception entry matches on an optional method list, then on the first of exact path, substring or regex.
    private fun Map<*, *>.matchesException(path: String, method: String): Boolean {
        // When no methods list is present, any method passes this step. When a list is present,
        // its entries are lowercased before being compared with the method.
        val methods = (this["methods"] as? List<*>)?.map { it.toString().lowercase() }
        if (methods != null && method !in methods) return false
        // An entry with none of the three path keys never matches.
        this["path"]?.let { return it.toString() == path }
        this["pathContains"]?.let { return path.contains(it.toString()) }
        // The regex is compiled on every call and searched anywhere in the path, so "^/admin"
        // matches "/admin/users".
        this["pathPattern"]?.let { return it.toString().toRegex().containsMatchIn(path) }
        return false
    }
}
