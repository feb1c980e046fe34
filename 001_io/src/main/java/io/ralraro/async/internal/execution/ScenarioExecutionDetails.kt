/*
 * Pairs the result of running a scenario with its resulting substitution.
 */
package io.ralraro.async.internal.execution

import io.ralraro.core.Substitution

data class ScenarioExecutionDetails(val result: AsyncResult, val substitution: Substitution)
