/*
 * Holds the label that tags commands as belonging to the OpenAPI category.
 */
package io.ralraro.openapi.internal.command

object ApiConstants {
    const val openApiLabel = "OpenAPI"
}
