/*
 * Serializable holder of a single enable string, which defaults to "all" when absent from input.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResiliencyTests(
    val enable: String = "all",
)
