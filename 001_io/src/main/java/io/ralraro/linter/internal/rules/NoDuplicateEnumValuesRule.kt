/*
 * Reports each repeated value in a schema's `enum` array. apply takes the parsed document and
 * stops if there is none. SchemaUtils.visitSchemas then hands each schema node and its path to
 * checkEnumValues. That method remembers the JSON text of values already seen and files one
 * problem per repeat. The problem's pointer is the schema path, then `enum`, then the repeat's
 * index.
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

internal class NoDuplicateEnumValuesRule : LintRule {
    override val ruleId: String = "no-duplicate-enum-values"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.S

    override fun configFor(strictness: Strictness): RuleConfig {
        // Passes COMPLETE and LENIENT to the shared severityFor helper, which turns the given
        // strictness into this rule's RuleConfig.
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val root = context.syntaxModel.getDocument() ?: return
        SchemaUtils.visitSchemas(root) { schemaNode, path ->
            checkEnumValues(context, this, config, schemaNode, path)
        }
    }

    private fun checkEnumValues(
        context: LintContext,
        rule: NoDuplicateEnumValuesRule,
        config: RuleConfig,
        schemaNode: JsonNode,
        path: List<Any>
    ) {
        // A schema without an `enum` key is skipped silently, and so is one whose `enum` is not an
        // array.
        val enumNode = schemaNode.get("enum") ?: return
        if (!enumNode.isArray) return

        // Values are compared by their JSON text; every repeat after the first is reported
        val seen = LinkedHashMap<String, Int>()
        enumNode.forEachIndexed { index, value ->
            val key = value.toString()
            // putIfAbsent returns null only the first time a text appears, so in ["a", "b", "a"]
            // only index 2 is reported. Comparing text keeps 1 and "1" apart, because the string
            // form is quoted.
            if (seen.putIfAbsent(key, index) != null) {
                // With path [components, schemas, Pet] and index 2, the pointer is
                // #/components/schemas/Pet/enum/2. Each segment is escaped before joining.
                reportProblem(
                    context = context,
                    ruleId = rule.ruleId,
                    config = config,
                    message = "Enum values must not have duplicate entries.",
                    location = SourceLocation(
                        context.semanticModel.document.source,
                        "#/${(path + listOf("enum", index)).joinToString("/") { SourceLocation.escapePointerFragment(it.toString()) }}"
                    )
                )
            }
        }
    }
}
