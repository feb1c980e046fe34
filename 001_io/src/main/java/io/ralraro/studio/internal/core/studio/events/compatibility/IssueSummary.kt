/*
 * Turns a merged issue and the scenarios it affected into display form, with one chip giving a
 * count and a numbered list of names. For example, the names A and B give "2 scenarios affected"
 * with the items "1. A" and "2. B"; no names give no chip.
 */
package io.ralraro.studio.internal.core.studio.events.compatibility

import io.ralraro.core.Issue
import io.ralraro.studio.internal.core.studio.dto.IssueChip
import io.ralraro.studio.internal.core.studio.dto.IssueWithExtras

internal data class IssueSummary(
    val representative: Issue,
    val scenarioNames: List<String>,
) {
    fun toIssueWithExtras(): IssueWithExtras {
        val chips = if (scenarioNames.isNotEmpty()) {
            listOf(
                IssueChip(
                    text = "${scenarioNames.size} scenario${if (scenarioNames.size == 1) "" else "s"} affected",
                    items = scenarioNames.mapIndexed { i, name -> "${i + 1}. $name" },
                )
            )
        } else emptyList()
        return IssueWithExtras(issue = representative, chips = chips)
    }
}
