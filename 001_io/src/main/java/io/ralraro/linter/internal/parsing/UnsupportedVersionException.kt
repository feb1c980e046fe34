/*
 * Signals a version string that the OpenAPI parser rejects.
 */
package io.ralraro.linter.internal.parsing

class UnsupportedVersionException(message: String) : IllegalArgumentException(message)
