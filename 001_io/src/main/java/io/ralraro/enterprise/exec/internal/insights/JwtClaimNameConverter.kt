/*
 * Picocli converter that trims a JWT claim name and rejects a blank name with
 * IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

import picocli.CommandLine

class JwtClaimNameConverter : CommandLine.ITypeConverter<String> {
    override fun convert(value: String): String = normalizeClaimName(value)

    fun normalizeClaimName(value: String): String =
        value.trim().takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("JWT match claim name must not be blank.")
}
