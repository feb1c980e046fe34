/*
 * Lists the two places a SecurityParameter can go: header or query.
 */
package io.ralraro.arazzo.internal.auth

enum class SecurityParameterLocation {
    HEADER,
    QUERY,
}
