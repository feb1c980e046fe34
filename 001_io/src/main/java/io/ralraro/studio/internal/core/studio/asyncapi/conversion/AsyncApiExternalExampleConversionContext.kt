/*
 * Bundles what prepareImport needs for one external example: its handle, the operation exchange
 * and the example content.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.execution.operation.OperationExchange

data class AsyncApiExternalExampleConversionContext(
    val exchange: OperationExchange,
    val example: ExternalisedExample,
    val handle: AsyncExample.ExternalExample
)
