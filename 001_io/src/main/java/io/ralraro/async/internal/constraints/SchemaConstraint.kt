/*
 * Names schema constraints, each carrying an x-prefixed key string.
 */
package io.ralraro.async.internal.constraints

/**
 * The key holds the property name as written, including its "x-" prefix.
 */
enum class SchemaConstraint(val key: String) {
    MINIMUM("x-minimum"),
    MAXIMUM("x-maximum"),
    EXCLUSIVE_MINIMUM("x-exclusiveMinimum"),
    EXCLUSIVE_MAXIMUM("x-exclusiveMaximum"),
    MIN_LENGTH("x-minLength"),
    MAX_LENGTH("x-maxLength"),
    REGEX("x-regex")
}
