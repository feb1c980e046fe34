/*
 * Asks for an inline example by name, with its context and an optional part per exchange role.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

data class AsyncApiInlineExampleCreateRequest(
    val exampleName: String,
    val context: AsyncApiInlineExampleContext,
    val desired: Map<ExchangeRole, OptionalPart>
)
