package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.ConfigTemplateVariable

/**
 * Intended for template-backed values that should be either preserved as authored or resolved
 * back into a coherent template shape.
 */
class TemplateResolver(
    private val ambiguousFallback: FallbackMode = FallbackMode.REPLACE_WITH_RESOLVED_VALUE,
    private val mismatchFallback: FallbackMode = FallbackMode.REPLACE_WITH_RESOLVED_VALUE,
) : PlaceholderResolver {
    enum class FallbackMode {
        REPLACE_WITH_RESOLVED_VALUE,
        KEEP_ORIGINAL_TEMPLATE,
    }

    override fun resolvePlaceholder(template: String, value: String): String {
        val variables = findVariables(template)
        // A template with no tokens is a plain literal, so the new value replaces it as is.
        if (variables.isEmpty()) return value

        // If the entire tokenized template resolves to the same string as the candidate value,
        // the original template already preserves the current semantics, so keep it unchanged.
        val resolvedTemplate = ConfigTemplateUtils.resolveTemplateValue(template)
        if (resolvedTemplate == value) return template

        // This runs before the regex is built, because lazy groups with no literal between them
        // would capture an arbitrary split.
        if (hasOverlappingTokens(template, variables)) {
            // Templates holding back-to-back tokens like ${a}${b} are ambiguous for placeholder
            // inversion because many splits of the value fit them
            return pickValue(ambiguousFallback, template, value)
        }

        val groupNames = buildGroupNameMap(variables)
        val regex = buildPattern(template, variables, groupNames)

        // Since we already short-circuit on fully-resolved-template matches, a non-matching
        // pattern means the candidate value cannot be represented by the template shape.
        val match = regex.matchEntire(value) ?: return pickValue(mismatchFallback, template, value)

        return substitute(template, variables, groupNames, match)
    }

    // Finds every ${...} variable substitution found in the input text
    private fun findVariables(template: String): List<ConfigTemplateVariable> {
        return ConfigTemplateUtils.findVariableTokens(template)
    }

    // Checks whether the template holds back-to-back variables like ${a}${b}
    private fun hasOverlappingTokens(
        template: String,
        variables: List<ConfigTemplateVariable>,
    ): Boolean {
        // A lone token such as ${a} covering the whole template has only one split, so it is not
        // ambiguous.
        if (variables.size == 1) return false
        // For "${a}${b}", a ends at index 3, giving endExclusive 4, and b starts at 4, so the
        // tokens touch.
        return variables.zipWithNext().any { (current, next) ->
            next.startIndex <= current.endExclusive
        }
    }

    // Maps each distinct variable to one group name, so identical variables such as ${a}${a} share it
    private fun buildGroupNameMap(variables: List<ConfigTemplateVariable>): Map<String, String> {
        return variables
            .map(::joinedNames)
            .distinct()
            .associateWith(::toGroupName)
    }

    // Builds the regex matching the input string with the template
    private fun buildPattern(
        template: String,
        variables: List<ConfigTemplateVariable>,
        groupNames: Map<String, String>,
    ): Regex {
        val regex = StringBuilder()
        regex.append("^")
        var cursor = 0
        val seenGroups = HashSet<String>(variables.size)
        for (variable in variables) {
            // Literal text is escaped so that characters such as "." or "$" in the template match
            // only themselves.
            val literal = template.substring(cursor, variable.startIndex)
            regex.append(Regex.escape(literal))
            regex.append(groupOrBackreference(joinedNames(variable), groupNames, seenGroups))
            cursor = variable.endExclusive
        }
        val trailing = template.substring(cursor)
        regex.append(Regex.escape(trailing))
        regex.append("$")
        return Regex(regex.toString())
    }

    // Returns a group pattern for a variable the first time it appears, repeated instances are matched
    // to the same value using a backreference
    private fun groupOrBackreference(
        name: String,
        groupNames: Map<String, String>,
        seenGroups: MutableSet<String>,
    ): String {
        val groupName = groupNames.getValue(name)
        // add returns true only on first insertion. Later repeats become backreferences, so
        // ${a}-${a} matches "x-x" but not "x-y".
        return if (seenGroups.add(name)) {
            "(?<$groupName>.*?)"
        } else {
            "\\k<$groupName>"
        }
    }

    // Builds the string using the groups populated by the template pattern
    private fun substitute(
        template: String,
        variables: List<ConfigTemplateVariable>,
        groupNames: Map<String, String>,
        match: MatchResult,
    ): String {
        val text = StringBuilder()
        var cursor = 0
        for (variable in variables) {
            text.append(template.substring(cursor, variable.startIndex))
            val groupName = groupNames.getValue(joinedNames(variable))
            val resolvedValue = match.groups[groupName]?.value
            text.append(renderValue(variable, resolvedValue))
            cursor = variable.endExclusive
        }
        text.append(template.substring(cursor))
        return text.toString()
    }

    // Keeps the original token when nothing matched, keeps a value that is already a full template
    // token, and otherwise wraps the value in a template with the variable's names
    private fun renderValue(
        variable: ConfigTemplateVariable,
        value: String?,
    ): String {
        // A missing group falls back to the token text as authored.
        if (value == null) return variable.fullText

        // Captured text that is already a whole token is kept, so it is not wrapped inside another
        // template.
        if (ConfigTemplateUtils.isFullTemplateToken(value)) return value

        return ConfigTemplateUtils.createTemplate(variable.names, value)
    }

    // Picks either the original template or the resolved value, depending on the mode
    private fun pickValue(
        mode: FallbackMode,
        original: String,
        resolvedTemplateValue: String,
    ): String {
        return when (mode) {
            FallbackMode.REPLACE_WITH_RESOLVED_VALUE -> resolvedTemplateValue
            FallbackMode.KEEP_ORIGINAL_TEMPLATE -> original
        }
    }

    // Hex-encodes the joined names into a valid regex group name that cannot collide
    private fun toGroupName(name: String): String {
        // Group names must start with a letter and hold only letters and digits. For example, "a"
        // becomes "g61" and "a|b" becomes "g617c62".
        return "g" + name.toByteArray(Charsets.UTF_8).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    // Index just past the token's last character
    private val ConfigTemplateVariable.endExclusive: Int
        get() = endIndex + 1

    // Easy join for multi token
    private fun joinedNames(variable: ConfigTemplateVariable): String {
        // Tokens share a group only when their name lists match exactly and in the same order.
        return variable.names.joinToString("|")
    }
}
