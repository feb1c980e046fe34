/*
 * Pairs an optional send and receive message, each null by default.
 */
package io.ralraro.arazzo.internal.example

data class AsyncExampleData(
    val send: AsyncExampleMessage? = null,
    val receive: AsyncExampleMessage? = null
)
