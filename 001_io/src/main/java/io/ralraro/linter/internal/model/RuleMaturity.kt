/*
 * Maps a maturity level to itself, or to the entry one ordinal lower.
 */
package io.ralraro.linter.internal.model

internal fun RuleMaturityLevel.reportedLevel(): RuleMaturityLevel {
    return this
}

internal fun RuleMaturityLevel.previousReportedLevel(): RuleMaturityLevel {
    // The first entry clamps to ordinal zero, returning itself.
    return RuleMaturityLevel.entries[(this.ordinal - 1).coerceAtLeast(0)]
}
