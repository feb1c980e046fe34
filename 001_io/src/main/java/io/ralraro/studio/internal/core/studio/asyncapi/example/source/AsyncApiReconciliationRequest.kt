/*
 * Carries an inline example context, an example name and the desired part for each exchange role.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

internal data class AsyncApiReconciliationRequest(
    val context: AsyncApiInlineExampleContext,
    val exampleName: String,
    val desired: Map<ExchangeRole, OptionalPart>,
)
