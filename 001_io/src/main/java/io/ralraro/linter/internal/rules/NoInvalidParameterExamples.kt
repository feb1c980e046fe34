/*
 * Checks each parameter's examples against the parameter's schema, following the same steps as the
 * media type rule. Parameters are deduplicated by source reference and pointer, and those without
 * a schema are skipped. The schema is loaded through ExampleValidator, and every example is
 * validated in the request direction. Failures are collected per parameter and reported together.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.ExampleDirection
import io.ralraro.linter.internal.engine.tree.ExampleValidator
import io.ralraro.linter.internal.engine.tree.SchemaValidator
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoInvalidParameterExamples : LintRule {
    override val ruleId = "no-invalid-parameter-examples"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.EXAMPLES
    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Only an explicit true in the options enables it, and anything else leaves it false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // A parameter reached more than once at the same source and pointer is validated only for
        // its first occurrence.
        context.semanticModel.parameters().distinctBy { parameter ->
            "${parameter.location.source.absoluteRef}#${parameter.location.pointer}"
        }.forEach { parameterEntry ->
            val fragments = mutableListOf<ExampleValidationFailure>()
            val parameter = parameterEntry.parameter
            val schemaNode = parameter.schema ?: return@forEach
            val schema = ExampleValidator.loadSchemaOrDefault(context.semanticModel.document, parameterEntry.location.child("schema"), schemaNode)

            // Unlike media types, the direction here never depends on an owner and is always
            // REQUEST.
            ExampleValidator.collectParameterExamples(parameterEntry, context.semanticModel.document).forEach { example ->
                SchemaValidator.validate(
                    example.value,
                    schema,
                    allowAdditionalProperties,
                    ExampleDirection.REQUEST,
                ).forEach { issue ->
                    fragments += ExampleValidationFailure(
                        defaultMessage = if (issue.validationErrored) "Example validation errored: ${issue.message}"
                            else "Example value must conform to the schema: ${issue.message}",
                        location = if (issue.reportAtSchema) parameterEntry.location.child("schema") else issue.resolveLocation(example.location),
                        from = example.from,
                        resolveLocation = !issue.reportAtSchema,
                    )
                }
            }
            // One reportProblems call per parameter, even when no example failed.
            context.reportProblems(ruleId, config, fragments)
        }
    }
}
