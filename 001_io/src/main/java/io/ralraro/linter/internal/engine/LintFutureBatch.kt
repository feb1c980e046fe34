/*
 * Bundles futures yielding lint problem lists with an optional captured exception.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.model.LintProblem
import java.util.concurrent.Future

internal class LintFutureBatch(
    val futures: List<Future<List<LintProblem>>>,
    val error: Exception? = null
)
