/*
 * Turns rule findings into problems in the context's collector, taking severity and message text
 * from the rule's config. Single reports map their location through syntaxModel.canonicalLocation
 * unless told not to. registerPatternRule walks every syntax node and reports title or description
 * text that matches a regex. reportProblems takes a batch of example validation failures and drops
 * repeats using a string key built from rule id, first location, whitespace-collapsed message and
 * origin.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.engine.ref.JsonUtils.LocatedNode
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.SourceLocation
import java.nio.file.Path

/**
 * Matches are reported at the node's own pointer, never mapped through canonicalLocation.
 */
internal fun registerPatternRule(
    context: LintContext,
    config: RuleConfig,
    ruleId: String,
    pattern: Regex,
    message: String,
) {
    context.syntaxModel.forEachNode { node ->
        checkPropertyPattern(
            pattern = pattern,
            context = context,
            ruleId = ruleId,
            config = config,
            message = message,
            node = node,
        )
    }
}

internal fun RuleConfig.severityOf(): LintSeverity = when (this) {
    is RuleConfig.Detailed -> severity
    is RuleConfig.SeverityOnly -> severity
}

/**
 * A custom message can embed the default through {{message}}: "Fix it: {{message}}" with default
 * "Bad name." gives "Fix it: Bad name."; with no custom message the default is used.
 */
internal fun RuleConfig.messageFor(defaultMessage: String): String = when (this) {
    is RuleConfig.Detailed ->
        (message ?: defaultMessage).replace("{{message}}", defaultMessage)

    is RuleConfig.SeverityOnly -> defaultMessage
}

internal fun LintContext.reportProblem(
    ruleId: String,
    config: RuleConfig,
    message: String,
    location: SourceLocation,
    reportOn: SourceLocation? = null,
    resolveLocation: Boolean = true,
) {
    // Passing false keeps the caller's location exactly, for pointers already taken from the
    // syntax tree.
    val resolvedLocation = if (resolveLocation) syntaxModel.canonicalLocation(location) else location
    problemCollector.addProblem(
        ruleId = ruleId,
        severity = config.severityOf(),
        message = config.messageFor(message),
        location = resolvedLocation,
        reportOn = reportOn,
    )
}

// Reports at the given location as is, without mapping it through the syntax model.
internal fun LintContext.reportProblemUnresolved(
    ruleId: String,
    config: RuleConfig,
    message: String,
    location: SourceLocation,
    reportOn: SourceLocation? = null,
) {
    reportProblem(ruleId, config, message, location, reportOn, false)
}

internal fun LintContext.reportProblems(
    ruleId: String,
    config: RuleConfig,
    failures: Iterable<ExampleValidationFailure>,
) {
    // Each distinct problem (by rule, first location, normalised message and origin) is reported once.
    val seen = linkedSetOf<String>()
    // The first failure for a given key is the one kept.
    failures.forEach { failure ->
        val location = if (failure.resolveLocation) syntaxModel.canonicalLocation(failure.location) else failure.location
        val problem = LintProblem(
            ruleId = ruleId,
            severity = config.severityOf(),
            message = config.messageFor(failure.defaultMessage),
            location = listOf(location),
            from = failure.from,
        )
        // add returns false for a key already seen, so "must be  int" and "must be int" at one
        // location yield one problem.
        if (seen.add(problem.dedupKey())) {
            problemCollector.add(problem)
        }
    }
}

private fun checkPropertyPattern(
    pattern: Regex,
    context: LintContext,
    ruleId: String,
    config: RuleConfig,
    message: String,
    node: LocatedNode,
) {
    val propertyName = node.key
    if (propertyName !in setOf("title", "description")) {
        return
    }

    // Objects, numbers, null and other non-text values end the check without a report.
    val value = node.node.takeIf { it.isTextual }?.asText() ?: return
    // The pattern may match anywhere in the text, not only the whole value.
    if (!pattern.containsMatchIn(value)) {
        return
    }

    val location = SourceLocation(
        source = context.semanticModel.document.source,
        pointer = node.pointer,
    )
    context.reportProblemUnresolved(
        ruleId = ruleId,
        config = config,
        message = message,
        location = location,
        reportOn = null,
    )
}

private fun io.ralraro.linter.internal.model.LintProblem.dedupKey(): String {
    // Only the first location enters the key.
    val firstLocation = location.firstOrNull().locationKey()
    val fromLocation = from.locationKey()
    // Trims the ends and turns every whitespace run into one space.
    val normalizedMessage = message.trim().replace(Regex("\\s+"), " ")
    return listOf(ruleId, firstLocation, normalizedMessage, fromLocation).joinToString("|")
}

private fun SourceLocation?.locationKey(): String {
    if (this == null) return ""
    // Paths such as a/../b.yaml and b.yaml give the same key; if Path.of throws, the raw ref is
    // kept.
    val sourceRef = runCatching { Path.of(source.absoluteRef).toAbsolutePath().normalize().toString() }
        .getOrElse { source.absoluteRef }
    val pointerKey = io.ralraro.linter.internal.model.SourceLocation.normalizePointer(pointer).orEmpty()
    return "$sourceRef#$pointerKey#$reportOnKey"
}

// Same report, for rules that pass the lint context as the first argument.
@JvmName("reportProblemIn")
internal fun reportProblem(
    context: LintContext,
    ruleId: String,
    config: RuleConfig,
    message: String,
    location: SourceLocation,
    reportOn: SourceLocation? = null,
    resolveLocation: Boolean = true,
) {
    context.reportProblem(ruleId, config, message, location, reportOn, resolveLocation)
}
