package io.ralraro.openapi.example.fix

import io.ralraro.core.Scenario
import io.ralraro.mock.ScenarioStub

/**
 * A generated example: the [scenario] it was generated from and its [scenarioStub].
 */
data class ScenarioGeneratedExample(val scenario: Scenario, val scenarioStub: ScenarioStub)
