/*
 * Rule maturity tiers, non-conformant through platinum, each carrying a display name.
 */
package io.ralraro.linter.internal.model

enum class RuleMaturityLevel(val displayName: String) {
    non_conformant("non-conformant"),
    baseline("baseline"),
    silver("silver"),
    gold("gold"),
    platinum("platinum"),
}
