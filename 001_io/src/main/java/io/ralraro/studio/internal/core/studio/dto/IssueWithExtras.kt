package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Issue

/** An issue with the chips shown beside it. */
data class IssueWithExtras(val issue: Issue, val chips: List<IssueChip> = emptyList())
