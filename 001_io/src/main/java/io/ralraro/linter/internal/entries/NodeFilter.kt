/*
 * Picks the semantic-model parameters that belong to one operation by exact path match, where a
 * parameter with a null method matches every method on that path.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.api.LintContext

internal object NodeFilter {
fun filterNodes(lintContext: LintContext, operation: OperationEntry) =
    lintContext.semanticModel.parameters().filter { param ->
        param.path == operation.path && (param.method == null || param.method == operation.method)
    }
}
