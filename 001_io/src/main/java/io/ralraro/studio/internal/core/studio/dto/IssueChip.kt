package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** A short tag shown beside an issue, with optional detail lines and list items. */
@Serializable
data class IssueChip(
    val text: String? = null,
    val label: String? = null,
    val details: List<String> = emptyList(),
    val items: List<String> = emptyList(),
)
