/*
 * Declares an internal object that holds no members.
 */
package io.ralraro.arazzo.internal.conversion

internal object PathParserDefaults
