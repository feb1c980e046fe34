// Stand-in for the missing shared library: io.ralraro.core.pattern.config.NegativePatternConfiguration
// (written from its callers).
package io.ralraro.core.pattern.config

/** What negative generation makes: with withDataTypeNegatives, values of the wrong type as well as nulls. */
data class NegativePatternConfiguration(val withDataTypeNegatives: Boolean = true)
