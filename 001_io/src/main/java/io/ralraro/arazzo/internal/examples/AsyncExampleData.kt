/*
 * Pairs an optional send message with an optional receive message, both null by default.
 */
package io.ralraro.arazzo.internal.examples

internal data class AsyncExampleData(
    val send: AsyncExampleMessage? = null,
    val receive: AsyncExampleMessage? = null,
)
