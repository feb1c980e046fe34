/*
 * Pairs a security value with its name and its header or query location.
 */
package io.ralraro.arazzo.internal.auth

data class SecurityParameter(
    val location: SecurityParameterLocation,
    val name: String,
    val value: String,
)
