/*
 * Message for when no undeclared HTTP method remains for a 405 example.
 */
package io.ralraro.studio.internal.core.studio.examples

private const val methodNotAllowedMessage =
    "Could not generate a 405 example because all known HTTP methods are already declared for this path."
