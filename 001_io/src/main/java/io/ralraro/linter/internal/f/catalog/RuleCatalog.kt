/*
 * Lists every rule key in the run context's resolved configuration as catalog rows, one row per
 * OpenAPI spec version the key is configured under, and renders those rows as hand-built JSON or
 * as an HTML table page. buildRows is the single source of rows, and toJson and toHtml each call
 * it on their own, so each output reads the context again. Each row records where the rule comes
 * from, its severity, its type and, for error-severity rules, a maturity display name. A final
 * sort by rule ID and then version gives both outputs the same stable order.
 */
package io.ralraro.linter.internal.f.catalog

import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.location.HtmlReport
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.rules.registry.RuleRegistry

internal object RuleCatalog {
    fun buildRows(context: LintRunContext): List<RuleCatalogRow> =
        buildList {
            // A key configured under two versions yields two rows, and the final sort places them
            // next to each other because it compares ruleId before the lowercased version name.
            OpenApiSpecVersion.entries.forEach { openApiVersion ->
                val builtInRuleKeys = RuleRegistry.ruleKeysFor(openApiVersion)
                // The per-version sort only fixes the order in which rows are added; the order
                // that is returned comes from the outer sortedWith.
                context.getRuleConfigs(openApiVersion).keys
                    .filter { ruleKey -> context.matchesRuleTypes(ruleKey, openApiVersion) }
                    .sorted()
                    .forEach { ruleKey ->
                        val ruleConfig = context.getRuleConfig(ruleKey, openApiVersion)
                        val severity = ruleConfig.severity()
                        add(
                            RuleCatalogRow(
                                ruleId = ruleKey,
                                source = ruleKey.classifyCatalogSource(builtInRuleKeys),
                                openApiVersion = openApiVersion.name.lowercase(),
                                severity = severity,
                                type = context.getRuleType(ruleKey, openApiVersion),
                                requiredForMaturity =
                                    if (severity == "error") {
                                        context
                                            .getRuleMaturity(ruleKey, openApiVersion)
                                            ?.displayName
                                    } else {
                                        null
                                    },
                            ),
                        )
                    }
            }
        }.sortedWith(compareBy(RuleCatalogRow::ruleId, RuleCatalogRow::openApiVersion))

    /**
     * Each row becomes an object whose properties always appear in the same order; a missing type
     * is written as the JSON literal null, while a missing requiredForMaturity leaves that
     * property out.
     */
    fun toJson(context: LintRunContext): String =
        buildString {
            appendLine("{")
            appendLine("  \"rules\": [")

            val rows = buildRows(context)
            rows.forEachIndexed { index, row ->
                appendLine("    {")
                appendLine("      \"ruleId\": \"${row.ruleId.escapeJson()}\",")
                appendLine("      \"source\": \"${row.source.escapeJson()}\",")
                appendLine("      \"openApiVersion\": \"${row.openApiVersion.escapeJson()}\",")
                appendLine("      \"severity\": \"${row.severity.escapeJson()}\",")
                // No comma or newline ends this line, so a comma is added only when
                // requiredForMaturity follows, and the last property never carries a trailing
                // comma.
                append("      \"type\": ${row.type?.let { "\"${it.escapeJson()}\"" } ?: "null"}")
                if (row.requiredForMaturity != null) {
                    appendLine(",")
                    append("      \"requiredForMaturity\": \"${row.requiredForMaturity.escapeJson()}\"")
                }
                appendLine()
                append("    }")
                // Commas go only between objects; when there are no rows, the "rules" array opens
                // and closes on consecutive lines with nothing between them.
                if (index < rows.lastIndex) {
                    appendLine(",")
                } else {
                    appendLine()
                }
            }

            appendLine("  ]")
            append("}")
        }

    fun toHtml(context: LintRunContext): String {
        // The filter columns offer the distinct, sorted values present in the rows, so a filter
        // never shows an option that matches no row.
        val rows = buildRows(context)
        return HtmlReport.renderPage(
            title = "Ralraro Linter Rules",
            description =
                "Available rules from the resolved config, including built-ins and configured custom rules. " +
                    "Use the header filter buttons to narrow by source, version, severity, or required maturity.",
            summaryBadges =
                listOf(
                    "Rows: ${rows.size}",
                    "Built-ins: ${rows.count { it.source == "built-in" }}",
                    "Configurable: ${rows.count { it.source == "configurable" }}",
                ),
            tableId = "rules-table",
            columns =
                listOf(
                    HtmlReport.Column("Rule ID"),
                    HtmlReport.Column("Source", rows.map(RuleCatalogRow::source).distinct().sorted()),
                    HtmlReport.Column("Version", rows.map(RuleCatalogRow::openApiVersion).distinct().sorted()),
                    HtmlReport.Column("Severity", rows.map(RuleCatalogRow::severity).distinct().sorted()),
                    HtmlReport.Column("Type"),
                    HtmlReport.Column(
                        "Required For Maturity",
                        rows.mapNotNull(RuleCatalogRow::requiredForMaturity).distinct().sorted(),
                    ),
                ),
            body =
                rows.joinToString("\n") { row ->
                    """
                    <tr>
                      <td>${HtmlReport.escapeHtml(row.ruleId)}</td>
                      <td>${HtmlReport.escapeHtml(row.source)}</td>
                      <td>${HtmlReport.escapeHtml(row.openApiVersion)}</td>
                      <td>${HtmlReport.escapeHtml(row.severity)}</td>
                      <td>${HtmlReport.escapeHtml(row.type ?: "-")}</td>
                      <td>${HtmlReport.escapeHtml(row.requiredForMaturity ?: "-")}</td>
                    </tr>
                    """.trimIndent()
                },
            searchPlaceholder = "Search rules",
            emptyStateMessage = "No rules available.",
        )
    }

    // Keys under the "rule/" or "corp/" prefixes are configurable; other keys are built-in when the registry knows them.
    private fun String.classifyCatalogSource(builtInRuleKeys: Set<String>): String =
        if (!startsWith("rule/") && !startsWith("corp/")) {
            // For example, "rule/x" is configurable whatever the registry holds, while an
            // unprefixed key absent from builtInRuleKeys is reported as configured.
            if (builtInRuleKeys.contains(this)) "built-in" else "configured"
        } else {
            "configurable"
        }

    /**
     * Both variants carry an enum severity, and its constant name is the string used in rows and
     * in the error check.
     */
    private fun RuleConfig.severity(): String =
        when (this) {
            is RuleConfig.Detailed -> severity.name
            is RuleConfig.SeverityOnly -> severity.name
        }

    /**
     * Backslashes are doubled first, so the backslashes that later replacements insert are not
     * doubled again.
     */
    private fun String.escapeJson(): String =
        this
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

    /**
     * Rule catalog row.
     *
     * `requiredForMaturity` is populated only when the resolved rule config's severity is `error`;
     * otherwise, or when no maturity level is known for the rule, it is `null`.
     */
    data class RuleCatalogRow(
        val ruleId: String,
        val source: String,
        val openApiVersion: String,
        val severity: String,
        val type: String? = null,
        val requiredForMaturity: String? = null,
    )
}
