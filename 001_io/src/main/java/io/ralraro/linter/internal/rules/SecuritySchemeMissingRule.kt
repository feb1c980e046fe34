/*
 * Reports security requirements that name a scheme not declared under components.securitySchemes.
 * apply first checks each operation's own security array and then the document-level security
 * array. Both use the same test: every field name of every requirement object must be a key in the
 * scheme map. Operation findings are located from the operation's location. Global findings get a
 * pointer built on the semantic model's document source.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils.isObjectNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class SecuritySchemeMissingRule : LintRule {
    override val ruleId: String = "security-scheme-missing"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val root = context.syntaxModel.getDocument() ?: return
        val securitySchemes = root.path("components").path("securitySchemes")
        // A missing or non-object scheme map ends the rule before any checks, so a document with
        // no components.securitySchemes gets no reports at all.
        if (!isObjectNode(securitySchemes)) return

        context.syntaxModel.getOperations().forEach { operation ->
            val operationNode = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            // Operations without their own security key are skipped. An empty security array
            // passes through but yields no reports.
            if (!operationNode.has("security")) return@forEach

            val operationSecurity = operationNode.path("security")
            if (!operationSecurity.isArray) return@forEach

            // Each array element is a requirement object whose keys are scheme names. For example,
            // [{"oauth":[]},{"apiKey":[]}] checks oauth at index 0 and apiKey at index 1. Every
            // unknown name gets its own report.
            operationSecurity.forEachIndexed { index, schemeWrapper ->
                schemeWrapper.fieldNames().asSequence().forEach { schemeName ->
                    if (!securitySchemes.has(schemeName)) {
                        context.reportProblem(
                            ruleId = ruleId,
                            config = config,
                            message = "Didn't find Security schema with name $schemeName, ignoring this scheme",
                            location = operation.location.child("security").child(index).child(schemeName)
                        )
                    }
                }
            }
        }

        val globalSecurity = root.path("security")
        // Returning here is harmless because the global check is the last step of apply.
        if (!globalSecurity.isArray) return

        globalSecurity.forEachIndexed { index, schemeWrapper ->
            schemeWrapper.fieldNames().asSequence().forEach { schemeName ->
                if (!securitySchemes.has(schemeName)) {
                    // The pointer is assembled by hand, and the scheme name passes through
                    // escapePointerFragment before it is joined in as the last segment.
                    val sourceRef = context.semanticModel.document.source
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Didn't find Security schema with name $schemeName, ignoring this scheme",
                        location = SourceLocation(
                            sourceRef,
                            "#/security/$index/${SourceLocation.escapePointerFragment(schemeName)}"
                        )
                    )
                }
            }
        }
    }
}
