/*
 * Turns a CredentialSource into a credential string wrapped in a ResolveResult. Environment
 * sources go through environmentReader, which defaults to System.getenv. Vault sources go through
 * the optional SecretSource; if a field is given, the returned Value is then walked segment by
 * segment as a JSON Pointer. Both vault paths end in wrapValue, so only a StringValue succeeds
 * there, and every other outcome becomes a typed ResolveFailure.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.auth.ResolveResult.ResolveFailure
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.conversion.PointerParser
import io.ralraro.arazzo.internal.vault.SecretSource
import io.ralraro.arazzo.internal.vault.VaultResult
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * vault may be null, and then only vault sources fail, with VaultNotConfigured. environmentReader
 * is a constructor parameter so callers can replace the System.getenv lookup.
 */
internal class CredentialResolver(
    private val vault: SecretSource?,
    private val environmentReader: (String) -> String? = ::readEnvironment,
) {
    fun resolve(source: CredentialSource, session: Session): ResolveResult<String> =
        when (source) {
            is CredentialSource.VaultSource -> resolveVault(source, session)
            is CredentialSource.EnvironmentSource -> resolveEnvironment(source)
        }

    /**
     * A null from the reader means the variable is unset and maps to MissingEnvironmentVariable.
     */
    private fun resolveEnvironment(source: CredentialSource.EnvironmentSource): ResolveResult<String> =
        environmentReader(source.variableName)?.let { ResolveResult.ResolveSuccess(it) }
            ?: ResolveFailure.MissingEnvironmentVariable(source.variableName)

    private fun resolveVault(source: CredentialSource.VaultSource, session: Session): ResolveResult<String> {
        val secretVault = vault ?: return ResolveFailure.VaultNotConfigured
        return when (val result = secretVault.resolve(source.secretKey, session)) {
            is VaultResult.Success -> {
                val value = result.value
                // resolvePointer never returns null, so the elvis branch runs only when no field
                // was given, and then the whole secret must itself be a string.
                source.field?.let { resolvePointer(value, it) } ?: wrapValue(value)
            }
            is VaultResult.VaultFailure -> ResolveFailure.VaultFailure(result)
        }
    }

    private fun resolvePointer(value: Value, pointer: String): ResolveResult<String> {
        // Only an IllegalArgumentException from parsing becomes InvalidVaultFieldPointer, and the
        // return inside catch leaves the whole method.
        val segments = try {
            val parser: PointerParser = PointerParser
            parser.parseJsonPointer(pointer)
        } catch (e: IllegalArgumentException) {
            return ResolveFailure.InvalidVaultFieldPointer(pointer)
        }
        var current: Value = value
        // Each segment descends one level: object keys are looked up by name and array elements by
        // index. A missing key or index, or reaching a non-container while segments remain, ends
        // the walk with a failure. For example, segments ["db", "0"] on {"db": ["x"]} yield the
        // StringValue "x".
        for (segment in segments) {
            current = when (current) {
                is JSONObjectValue ->
                    current.jsonObject[segment]
                        ?: return ResolveFailure.MissingVaultField(pointer)
                is JSONArrayValue ->
                    current.elementAt(segment)
                        ?: return ResolveFailure.MissingVaultField(pointer)
                else ->
                    return ResolveFailure.IncompatibleCredentialType(describeType(current))
            }
        }
        return wrapValue(current)
    }

    // Only canonical, non-negative decimal indices address array elements.
    private fun JSONArrayValue.elementAt(segment: String): Value? {
        val index = segment.toIntOrNull() ?: return null
        // For example, "01" parses to 1 but prints back as "1", so it is rejected, and so is "-1".
        // An index past the end gets null from getOrNull.
        if (index < 0 || index.toString() != segment) {
            return null
        }
        return list.getOrNull(index)
    }

    private fun wrapValue(value: Value): ResolveResult<String> =
        when (value) {
            is StringValue -> ResolveResult.ResolveSuccess(value.string)
            else -> ResolveFailure.IncompatibleCredentialType(describeType(value))
        }

    /**
     * Anonymous classes have an empty simpleName, so they fall back to the fixed text.
     */
    private fun describeType(value: Value): String =
        value::class.java.simpleName.ifBlank { "unknown value" }

    private companion object {
        fun readEnvironment(name: String): String? = System.getenv(name)
    }
}
