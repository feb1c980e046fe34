/*
 * Checks, for OpenAPI 3.2 documents only, that each schema's discriminator `defaultMapping` names
 * a schema component that exists. It reads the value from the discriminator's extensions map and
 * compares it with the names under `schemas` given by `SchemaCollector.componentNames`. It reports
 * at the schema's own location with `/discriminator/defaultMapping` added to the pointer.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class DiscriminatorDefaultMappingRule : LintRule {
    override val ruleId: String = "spec-discriminator-defaultMapping"
    override val maturity = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(complianceLevel: Strictness): RuleConfig {
        return severityFor(complianceLevel, Strictness.COMPLETE, Strictness.RECOMMENDED)
    }

    override fun apply(ctx: LintContext, cfg: RuleConfig) {
        if (ctx.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return
        // When the document has no `schemas` entry this set is empty, so every `defaultMapping`
        // found is reported.
        val definedComponents = SchemaCollector.componentNames(ctx.semanticModel.document)["schemas"] ?: emptySet()

        SchemaCollector.collectSchemas(ctx.semanticModel).forEach { hit ->
            val discriminator = hit.schema.discriminator ?: return@forEach
            // `trim('"')` removes the surrounding quotes that `toString()` may leave on a JSON
            // text value. A schema with no discriminator, or with no `defaultMapping` key, is
            // skipped.
            val defaultMapping = discriminator.extensions?.get("defaultMapping")?.toString()?.trim('"') ?: return@forEach

            // Accept either the full value or the bare schema name taken from a reference
            val schemaRef = defaultMapping.substringAfterLast('/').substringAfterLast('#')
            if (defaultMapping in definedComponents || schemaRef in definedComponents) {
                return@forEach
            }

            // A report is made only when neither the raw value nor the stripped name matches a
            // component.
            reportProblem(
                ctx,
                ruleId = ruleId,
                config = cfg,
                message = "defaultMapping value '$defaultMapping' does not point to an existing schema component.",
                location = hit.location.copy(pointer = "${hit.location.pointer}/discriminator/defaultMapping")
            )
        }
    }
}
