/*
 * Declares a single internal object with no state or members.
 */
package io.ralraro.arazzo.internal.path

internal object Sentinel
