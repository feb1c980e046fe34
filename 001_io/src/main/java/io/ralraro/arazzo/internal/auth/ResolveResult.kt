/*
 * Result type for credential resolution: either a success carrying a value, or one of several
 * ResolveFailure cases, each holding the detail its message needs. T is covariant and failures
 * extend ResolveResult<Nothing>, so one failure object fits any ResolveResult<T>. This lets
 * CredentialResolver return failures directly from functions typed ResolveResult<String>.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.vault.VaultResult

sealed interface ResolveResult<out T> {
    data class ResolveSuccess<T>(val value: T) : ResolveResult<T>

    sealed interface ResolveFailure : ResolveResult<Nothing> {
        data class VaultFailure(val failure: VaultResult.VaultFailure) : ResolveFailure
        data object VaultNotConfigured : ResolveFailure
        data class InvalidVaultFieldPointer(val pointer: String) : ResolveFailure
        data class MissingVaultField(val field: String) : ResolveFailure
        data class MissingConfiguration(val path: String) : ResolveFailure
        data class MissingEnvironmentVariable(val variableName: String) : ResolveFailure
        data class IncompatibleCredentialType(val actualType: String) : ResolveFailure

        /**
         * The when is exhaustive over the sealed subtypes, so a new failure case will not compile
         * until it gets a message here. Vault failures use VaultResult's own describe().
         */
        fun describe(): String = when (this) {
            is VaultFailure -> failure.describe()
            is VaultNotConfigured -> "Vault is not configured"
            is InvalidVaultFieldPointer -> "Vault secret field '$pointer' is not a valid JSON Pointer"
            is MissingVaultField -> "Vault secret field '$field' is missing"
            is MissingConfiguration -> "missing configuration '$path'"
            is MissingEnvironmentVariable -> "Environment variable '$variableName' is not set"
            is IncompatibleCredentialType -> "Credential value has unsupported type '$actualType'"
        }
    }
}
