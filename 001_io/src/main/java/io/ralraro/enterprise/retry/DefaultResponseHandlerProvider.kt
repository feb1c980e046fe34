/*
 * Supplies a fresh two-item list of response handlers for each call, MonitorHandler first, then
 * ImportedExample, both built from the same feature and original scenario.
 */
package io.ralraro.enterprise.retry

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.test.handlers.ResponseHandler
import io.ralraro.test.handlers.ResponseHandlerProvider

class DefaultResponseHandlerProvider : ResponseHandlerProvider {
    override fun handlersFor(feature: Feature, originalScenario: Scenario): List<ResponseHandler> {
        return listOf(
            MonitorHandler(feature, originalScenario),
            ImportedExample(feature, originalScenario)
        )
    }
}
