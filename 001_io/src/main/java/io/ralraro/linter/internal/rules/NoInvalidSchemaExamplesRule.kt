/*
 * Checks every example of every collected schema against that schema and reports each mismatch.
 * Schemas are de-duplicated by source and pointer, so a schema found more than once is checked
 * only once. For each remaining schema, the schema to validate against comes from
 * ExampleValidator.loadSchemaOrDefault and its examples from collectResponseExamples. Each example
 * goes through SchemaValidator, and the failures are gathered into one list that is reported once
 * per schema.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.ExampleDirection
import io.ralraro.linter.internal.engine.tree.ExampleValidator
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.engine.tree.SchemaValidator
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoInvalidSchemaExamplesRule : LintRule {
    override val ruleId: String = "no-invalid-schema-examples"
    override val category: LintCategory = LintCategory.EXAMPLES
    override val context: LintScope = LintScope.R
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Only a Boolean true turns this on; a missing option, or a string such as "true", leaves
        // extra properties disallowed.
        val allowAdditionalProperties = config.options["allowAdditionalProperties"] == true
        // The key joins the absolute source and the pointer, as in
        // "pets.yaml#/components/schemas/Pet", so two entries at that same spot collapse into one.
        SchemaCollector.collectSchemas(context.semanticModel).distinctBy {
            "${it.location.source.absoluteRef}#${it.location.pointer}"
        }.forEach { indexedSchema ->
            val failures = mutableListOf<ExampleValidationFailure>()
            val openAPI = context.semanticModel.document
            // The collected schema is passed along with its location, and the returned schema is
            // the one that all of this entry's examples are checked against.
            val schema = ExampleValidator.loadSchemaOrDefault(openAPI, indexedSchema.location, indexedSchema.schema)
            val examples = ExampleValidator.collectResponseExamples(indexedSchema, openAPI)
            examples.forEach { example ->
                SchemaValidator.validate(example.value, schema, allowAdditionalProperties, ExampleDirection.NEUTRAL).forEach { failure ->
                    failures.add(
                        ExampleValidationFailure(
                            defaultMessage = if (failure.validationErrored) {
                                "Example validation errored: ${failure.message}"
                            } else {
                                "Example value must conform to the schema: ${failure.message}"
                            },
                            // Schema-level failures point at the schema itself rather than into the example
                            location = if (failure.reportAtSchema) indexedSchema.location else failure.resolveLocation(example.location),
                            resolveLocation = !failure.reportAtSchema,
                        )
                    )
                }
            }
            // This runs once per schema, after all of its examples are validated; an empty list is
            // still passed.
            context.reportProblems(ruleId, config, failures)
        }
    }
}
