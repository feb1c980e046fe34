/*
 * Attribute key under which SubstitutingSerializer looks up the ConfigSubstitutor for a write.
 */
package io.ralraro.studio.internal.core.studio.config2

const val SUBSTITUTION_ATTRIBUTE = "ralraro.config.substitution"
