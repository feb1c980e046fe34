/*
 * Merges two rule sets so the argument wins: its types replace only when non-empty, and its per-id
 * entries override for every spec version.
 */
package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.model.RuleSet

fun RuleSet.merge(other: RuleSet): RuleSet {
    return RuleSet(
        types = other.types.ifEmpty { this.types },
        rules = this.rules + other.rules,
        versionedRules = OpenApiSpecVersion.entries.associateWith { version ->
            (this.versionedRules[version].orEmpty() + other.versionedRules[version].orEmpty())
        },
    )
}
