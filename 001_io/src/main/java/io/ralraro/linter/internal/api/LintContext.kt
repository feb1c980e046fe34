/*
 * Bundles the semantic and syntax models with a ProblemCollector; each new context gets its own
 * empty collector unless one is passed, and copy() keeps the same one.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.entries.OpenApiExtractor
import io.ralraro.linter.internal.entries.OpenApiResolver

internal data class LintContext(
    val semanticModel: OpenApiResolver,
    val syntaxModel: OpenApiExtractor,
    val problemCollector: ProblemCollector = ProblemCollector()
)
