/*
 * Holds the shared name of the examples directory.
 */
package io.ralraro.async.internal.asyncapi

object ExampleConstants {
    const val EXAMPLES_DIR = "_examples"
}
