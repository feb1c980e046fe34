/*
 * Holds one compile-time string constant, the category label Async, inlined wherever used.
 */
package io.ralraro.async.internal.commands.examples

object AsyncConstants {
    const val CATEGORY = "Async"
}
