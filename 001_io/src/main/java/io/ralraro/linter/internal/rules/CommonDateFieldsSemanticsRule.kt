/*
 * Checks that date-like properties of component schemas are typed as date strings. It walks every
 * schema SchemaCollector returns and keeps those whose pointer lies under `#/components/schemas/`
 * and contains a `properties` segment. The last pointer segment is taken as the property name.
 * When that name looks date-like but the schema is not a `string` with format `date` or
 * `date-time`, a problem is reported at the `format` child.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class CommonDateFieldsSemanticsRule : LintRule {
    override val ruleId: String = "common-date-fields-semantics"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(
        context: LintContext,
        config: RuleConfig,
    ) {
        for (located in SchemaCollector.collectSchemas(context.semanticModel)) {
            // Schemas without a pointer cannot be placed under components and are ignored.
            val pointer = located.location.pointer ?: continue
            if (!pointer.startsWith("#/components/schemas/") || !pointer.contains("/properties/")) continue

            // For `#/components/schemas/Order/properties/createdAt` the name is `createdAt`, which
            // lowercases to `createdat` and matches the name set.
            val propertyName = pointer.substringAfterLast("/")
            if (!isDateLikeName(propertyName)) continue

            val schema = located.schema
            // A `string` without a format, or a date format on a non-string type, is still
            // reported.
            val isDateLike = schema.type == "string" && dateFormats.contains(schema.format)
            if (!isDateLike) {
                reportProblem(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Date-like properties should use string format `date` or `date-time`.",
                    location = located.location.child("format"),
                )
            }
        }
    }

    private fun isDateLikeName(name: String): Boolean {
        val normalized = name.lowercase()
        // Matching uses the lowercased name: a listed name, any name containing `date` such as
        // `dueDate`, or any name ending in `_at` such as `logged_at`. `createdat`, `modifiedat`
        // and `updatedat` match only through the set.
        return normalized in dateFieldNames || normalized.contains("date") || normalized.endsWith("_at")
    }

    private companion object {
        val dateFormats = setOf("date", "date-time")
        val dateFieldNames =
            setOf(
                "date",
                "created_at",
                "updated_at",
                "modified_at",
                "deleted_at",
                "issued_at",
                "expires_at",
                "start_date",
                "end_date",
                "birth_date",
                "createdat",
                "modifiedat",
                "updatedat",
            )
    }
}
