/*
 * Holds the spec id header name and a private prefix constant.
 */
package io.ralraro.openapi.examples2

object SpecIdConstants {
    private const val specIdPrefix = "vs"
    const val specIdHeader = "X-Ralraro-Spec-Id"
}
