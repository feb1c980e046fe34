/*
 * Classifies why a document could not be linted: invalid or unsupported.
 */
package io.ralraro.linter.internal.engine

enum class SpecFailureKind {
    INVALID,
    UNSUPPORTED
}
