/*
 * One consumption entry: a feature name with its integer used count.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecord(
    val feature: String,
    val used: Int
)
