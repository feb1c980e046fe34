/*
 * Describes one run: its source file, the scenarios to execute, and the execution mode.
 */
package io.ralraro.async.core.config2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.scenario.Scenario2
import java.io.File

interface ExecutionConfig {
    val file: File
    val scenarios: List<Scenario2>
    val executionMode: ExecutionMode
}
