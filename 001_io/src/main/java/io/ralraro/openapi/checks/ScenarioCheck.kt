package io.ralraro.openapi.checks

// Program interface missing from the parts: io.ralraro.openapi.checks.ScenarioCheck (written from its callers).
import io.ralraro.core.Scenario

/** A rule a scenario of a specification must keep; gives the error message when it does not, else null. */
interface ScenarioCheck {
    fun validate(scenario: Scenario): String?
}
