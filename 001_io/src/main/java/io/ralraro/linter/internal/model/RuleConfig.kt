/*
 * Models a rule's configuration in two shapes: a severity-only form, and a detailed form that adds
 * an optional message and defaults severity to error. toRuleSettings reduces either shape to a
 * RuleSettings of severity and message. merge lays one config over another field by field.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonProperty

sealed interface RuleConfig {
    val maturity: RuleMaturityLevel?
    val type: String?
    val options: Map<String, Any>

    /**
     * Unlike Detailed, severity has no default value here, and no message is carried.
     */
    data class SeverityOnly(
        @JsonProperty("severity") val severity: LintSeverity,
        @JsonProperty("maturity") override val maturity: RuleMaturityLevel? = null,
        @JsonProperty("type") override val type: String? = null,
        @JsonProperty("options") override val options: Map<String, Any> = emptyMap(),
    ) : RuleConfig

    /**
     * Severity falls back to LintSeverity.error when not given, and message may stay null.
     */
    data class Detailed(
        @JsonProperty("severity") val severity: LintSeverity = LintSeverity.error,
        @JsonProperty("message") val message: String? = null,
        @JsonProperty("maturity") override val maturity: RuleMaturityLevel? = null,
        @JsonProperty("type") override val type: String? = null,
        @JsonProperty("options") override val options: Map<String, Any> = emptyMap(),
    ) : RuleConfig
}

/**
 * A severity-only config always yields a null message, while a detailed one passes its own message
 * through, null included.
 */
fun RuleConfig.toRuleSettings(): RuleSettings {
    return when (this) {
        is RuleConfig.Detailed -> RuleSettings(severity = severity, message = message)
        is RuleConfig.SeverityOnly -> RuleSettings(severity = severity, message = null)
    }
}

/**
 * Severity always comes from override, and maturity and type come from override unless they are
 * null. Options are combined with override's entries winning on duplicate keys, so {a=1,b=2}
 * merged with {b=3} gives {a=1,b=3}. The result is Detailed if either side is Detailed, and
 * SeverityOnly only when both are.
 */
fun RuleConfig.merge(override: RuleConfig): RuleConfig {
    // If this is Detailed, a Detailed override's message wins unless it is null, and a
    // SeverityOnly override keeps this message. If this is SeverityOnly, a Detailed override's
    // message is taken as it is, even when null.
    return when (this) {
        is RuleConfig.Detailed ->
            when (override) {
                is RuleConfig.Detailed ->
                    RuleConfig.Detailed(
                        severity = override.severity,
                        message = override.message ?: this.message,
                        maturity = override.maturity ?: this.maturity,
                        type = override.type ?: this.type,
                        options = this.options + override.options,
                    )
                is RuleConfig.SeverityOnly ->
                    RuleConfig.Detailed(
                        severity = override.severity,
                        message = this.message,
                        maturity = override.maturity ?: this.maturity,
                        type = override.type ?: this.type,
                        options = this.options + override.options,
                    )
            }

        is RuleConfig.SeverityOnly ->
            when (override) {
                is RuleConfig.Detailed ->
                    RuleConfig.Detailed(
                        severity = override.severity,
                        message = override.message,
                        maturity = override.maturity ?: this.maturity,
                        type = override.type ?: this.type,
                        options = this.options + override.options,
                    )
                is RuleConfig.SeverityOnly ->
                    RuleConfig.SeverityOnly(
                        severity = override.severity,
                        maturity = override.maturity ?: this.maturity,
                        type = override.type ?: this.type,
                        options = this.options + override.options,
                    )
            }
    }
}
