/*
 * Lists four OpenAPI specification versions, from 2 up to 3.2.
 */
package io.ralraro.linter.internal.config

enum class OpenApiSpecVersion {
    OAS2,
    OAS3_0,
    OAS3_1,
    OAS3_2;
}
