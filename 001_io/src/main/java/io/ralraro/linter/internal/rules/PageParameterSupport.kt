/*
 * Picks query parameters out of the semantic model and tests page-related parameter names and
 * schemas, and the object below forwards each call unchanged to the top-level functions.
 * selectQueryParameters keeps entries that have a non-blank path and `in` equal to "query". It
 * then applies the caller's name predicate. Finally it keeps only the first entry for each
 * source-and-pointer key, so a parameter reached from several operations is returned once.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.entries.ParameterEntry
import kotlin.math.floor

internal fun selectQueryParameters(data: LintContext, predicate: (String) -> Boolean): List<ParameterEntry> {
    return data.semanticModel.parameters()
        .filter { it.path.isNotBlank() && it.parameter.getIn() == "query" }
        .filter { predicate(it.parameter.getName().orEmpty()) }
        .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
}

internal fun isPageName(name: String): Boolean = name.equals("page", ignoreCase = true)
/**
 * Matches `page_size` and `pageSize` in any letter case, but not `page-size`.
 */
internal fun isPageSizeName(name: String): Boolean = name.lowercase().let { it == "page_size" || it == "pagesize" }
internal fun hasPositiveIntegerDefault(parameter: ParameterEntry): Boolean {
    val schema = parameter.parameter.getSchema() ?: return false
    val default = schema.getDefault() as? Number ?: return false
    val value = default.toDouble()
    val minimum = schema.getMinimum() ?: return false
    // A default of 10 with minimum 1 passes, and a default of 2.5 fails the whole-number check. A
    // schema with no minimum returns false before this line, even when its default is positive.
    return value > 0 && value == floor(value) && minimum.toDouble() >= 1.0
}

/**
 * Object form of the helpers above, for rules that call them as `PageParameterSupport.name(...)`.
 */
internal object PageParameterSupport {
    fun selectQueryParameters(data: LintContext, predicate: (String) -> Boolean): List<ParameterEntry> =
        io.ralraro.linter.internal.rules.selectQueryParameters(data, predicate)

    fun isPageName(name: String): Boolean = io.ralraro.linter.internal.rules.isPageName(name)

    fun isPageSizeName(name: String): Boolean = io.ralraro.linter.internal.rules.isPageSizeName(name)

    fun hasPositiveIntegerDefault(parameter: ParameterEntry): Boolean =
        io.ralraro.linter.internal.rules.hasPositiveIntegerDefault(parameter)
}
