/*
 * Checks the examples attached to each media type against that media type's schema and reports
 * every mismatch. apply gathers media types through SchemaCollector, removes duplicates by source
 * and pointer, and loads each schema through ExampleValidator. It then picks a request or response
 * direction from the owner and runs SchemaValidator over every collected example. All failures for
 * one media type are batched into a single reportProblems call.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.ExampleDirection
import io.ralraro.linter.internal.engine.tree.MediaTypeOwner
import io.ralraro.linter.internal.engine.tree.ExampleValidator
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.engine.tree.SchemaValidator
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoInvalidMediaTypeExamples : LintRule {
    override val ruleId = "no-invalid-media-type-examples"
    override val maturity = RuleMaturityLevel.silver
    override val category = LintCategory.EXAMPLES
    override val context = LintScope.R

    /**
     * Every level except COMPLETE gives a warning with allowAdditionalProperties set to false,
     * while COMPLETE gives an error with no options.
     */
    override fun configFor(strictness: Strictness): RuleConfig = when (strictness) {
        Strictness.STARTER, Strictness.LENIENT, Strictness.RECOMMENDED, Strictness.STRICT ->
            RuleConfig.Detailed(
                LintSeverity.warn,
                options = mapOf("allowAdditionalProperties" to false)
            )
        Strictness.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Only an explicit true turns it on, and a missing key counts as false.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // Targets with the same source reference and JSON pointer are validated once, keeping the
        // first.
        val targets = SchemaCollector.collectMediaTypes(context.semanticModel).distinctBy { target ->
            "${target.location.source.absoluteRef}#${target.location.pointer}"
        }
        targets.forEach { mediaTypeEntry ->
            val fragments = mutableListOf<ExampleValidationFailure>()
            val mediaType = mediaTypeEntry.mediaType
            // A media type without a schema is skipped and produces no report.
            val locatedSchemaNode = mediaType.schema ?: return@forEach
            val locatedSchema = ExampleValidator.loadSchemaOrDefault(context.semanticModel.document, mediaTypeEntry.location.child("schema"), locatedSchemaNode)
            // Only response-owned media types use the response direction, and any other owner is
            // validated as a request.
            val direction = when (mediaTypeEntry.owner) {
                MediaTypeOwner.RESPONSE -> ExampleDirection.RESPONSE
                else -> ExampleDirection.REQUEST
            }

            // An issue flagged reportAtSchema points at the schema node and is not resolved
            // further; any other issue is resolved relative to the example's location.
            // validationErrored switches the message prefix.
            ExampleValidator.collectExamplesAt(mediaTypeEntry, context.semanticModel.document).forEach { example ->
                SchemaValidator.validate(example.value, locatedSchema, allowAdditionalProperties, direction).forEach { issue ->
                    fragments += ExampleValidationFailure(
                        defaultMessage = if (issue.validationErrored) "Example validation errored: ${issue.message}"
                            else "Example value must conform to the schema: ${issue.message}",
                        location = if (issue.reportAtSchema) mediaTypeEntry.location.child("schema") else issue.resolveLocation(example.location),
                        from = example.from,
                        resolveLocation = !issue.reportAtSchema,
                    )
                }
            }
            // Runs once per media type, even when fragments is empty.
            context.reportProblems(ruleId, config, fragments)
        }
    }
}
