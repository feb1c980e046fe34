/*
 * Warns when a schema's minLength or maxLength exceeds 4 MiB. apply walks the syntax document
 * through SchemaUtils.invokeIfSchemaObject. For each schema node and path it receives,
 * checkLengthBounds reads both keywords and passes each to checkLengthLimit, which reports them
 * separately, so one schema can yield two problems. Locations are built from a JSON pointer of the
 * walk path rather than from semantic locations.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class LengthExceedsLimitRule : LintRule {
    override val ruleId: String = "length-exceeds-limit"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // With no parsed document there is nothing to walk, so the rule reports nothing.
        val root = lintContext.syntaxModel.getDocument() ?: return
        SchemaUtils.invokeIfSchemaObject(root) { schemaNode, path ->
            checkLengthBounds(lintContext, config, schemaNode, path)
        }
    }

    private fun checkLengthBounds(lintContext: LintContext, config: RuleConfig, schemaNode: JsonNode, path: List<Any>) {
        // Only numeric values are read; a string such as "5000000" becomes null and is ignored.
        // asLong truncates fractions, so 5000000.7 is compared as 5000000.
        checkLengthLimit(lintContext, config, schemaNode.path("minLength").takeIf { it.isNumber }?.asLong(), "minLength", path)
        checkLengthLimit(lintContext, config, schemaNode.path("maxLength").takeIf { it.isNumber }?.asLong(), "maxLength", path)
    }

    private fun checkLengthLimit(lintContext: LintContext, config: RuleConfig, length: Long?, keyword: String, path: List<Any>) {
        // The limit is inclusive: 4194304 passes and 4194305 is reported.
        if (length == null || length <= MAX_STRING_LENGTH) return

        val fieldPointer = SchemaUtils.toJsonPointer(path)
        // The location is the schema's pointer with "/minLength" or "/maxLength" appended, so it
        // points at the offending keyword.
        lintContext.reportProblem(
            ruleId,
            config,
            "The $keyword of $length for $fieldPointer is very large.\n" +
                "We will use a more reasonable $keyword of 4MB.\n" +
                "Boundary testing will not be done for $keyword, and string lengths generated for test or stub will not exceed 4MB in length.\n" +
                "Please review the $keyword of $length on this field",
            SourceLocation(lintContext.semanticModel.document.source, "$fieldPointer/$keyword")
        )
    }

    companion object {
        /**
         * 4 * 1024 * 1024 = 4194304, the 4MB named in the message. It is held as an Int and
         * widened for the Long comparison.
         */
        private const val MAX_STRING_LENGTH = 4 * 1024 * 1024
    }
}
