/*
 * Bundles an operation exchange with its list of role sources for inline examples.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.async.internal.execution.operation.OperationExchange

data class AsyncApiInlineExampleContext(
    val exchange: OperationExchange,
    val roles: List<AsyncApiRoleSource>
)
