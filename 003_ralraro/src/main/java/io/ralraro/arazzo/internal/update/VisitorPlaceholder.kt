/*
 * Declares an internal class with no members, fields or behavior.
 */
package io.ralraro.arazzo.internal.update

internal class VisitorPlaceholder
