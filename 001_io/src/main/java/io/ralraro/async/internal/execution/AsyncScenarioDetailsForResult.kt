/*
 * Adapts an async scenario to the ScenarioDetailsForResult reporting interface, exposing the
 * scenario name and operation name.
 */
package io.ralraro.async.internal.execution

import io.ralraro.core.ScenarioDetailsForResult

/**
 * Implements the [ScenarioDetailsForResult] interface used by Ralraro's
 * reporting for an async scenario's operation.
 */
internal data class AsyncScenarioDetailsForResult(
    private val scenarioName: String,
    val operationName: String,
    val operationAction: String,
    val operationTopic: String,
) : ScenarioDetailsForResult {
    /**
     * Starts false, and the private setter keeps outside code from changing it.
     */
    override var ignoreFailure: Boolean = false
        private set
    override val name: String = scenarioName

    override fun testDescription(): String = name
    override fun operationDescription(): String = operationName
    /**
     * For an operation named "send", this yields "Operation: send".
     */
    override fun failureReportSubHeading(): String = "Operation: ${operationDescription()}"
}
