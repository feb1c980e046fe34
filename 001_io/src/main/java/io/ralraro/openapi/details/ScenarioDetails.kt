/*
 * Holds a scenario's descriptive fields in an immutable data class that serves as
 * ScenarioDetailsForResult. The companion extension converts a Scenario into it. It calls the
 * scenario's three description methods once, at conversion time, so later reads return the stored
 * strings.
 */
package io.ralraro.openapi.details

import io.ralraro.core.Scenario
import io.ralraro.core.ScenarioDetailsForResult

data class ScenarioDetails(
    override val ignoreFailure: Boolean,
    val method: String,
    override val name: String,
    val path: String,
    val status: Int,
    val testDescription: String,
    val requestContentType: String,
    val responseContentType: String,
    val operationDescription: String,
    val failureReportSubHeading: String
) : ScenarioDetailsForResult {

    /**
     * The interface methods return the stored constructor values instead of recomputing them.
     */
    override fun testDescription(): String {
        return testDescription
    }

    override fun operationDescription(): String {
        return operationDescription
    }

    override fun failureReportSubHeading(): String {
        return failureReportSubHeading
    }

    companion object {
        // Content types missing on the scenario default to JSON
        fun Scenario.fromScenario(): ScenarioDetails {
            // The descriptions are evaluated here, so any change to the scenario's state after
            // conversion is not reflected in the result.
            return ScenarioDetails(
                ignoreFailure = this.ignoreFailure,
                method = this.method,
                name = this.name,
                path = this.path,
                status = this.status,
                testDescription = this.testDescription(),
                requestContentType = this.requestContentType ?: "application/json",
                responseContentType = this.responseContentType ?: "application/json",
                operationDescription = this.operationDescription(),
                failureReportSubHeading = this.failureReportSubHeading()
            )
        }
    }
}
