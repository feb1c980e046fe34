/*
 * Lists the three example directions: neutral, request and response.
 */
package io.ralraro.linter.internal.engine.tree

internal enum class ExampleDirection { NEUTRAL, REQUEST, RESPONSE }
