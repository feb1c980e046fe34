/*
 * Pairs an issue with the name of the scenario that raised it, if any.
 */
package io.ralraro.studio.internal.core.studio.events.compatibility

import io.ralraro.core.Issue

data class IssueWithScenario(val issue: Issue, val scenarioName: String?)
