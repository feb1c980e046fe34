/*
 * Models the outcome of a Vault operation as either a Success carrying a value or one of five
 * VaultFailure kinds, which describe() turns into text. Because VaultFailure extends
 * VaultResult<Nothing>, any failure fits a result of any value type.
 */
package io.ralraro.arazzo.internal.vault

sealed interface VaultResult<out T> {
    data class Success<T>(val value: T) : VaultResult<T>

    sealed interface VaultFailure : VaultResult<Nothing> {
        data class NetworkFailure(val message: String, val cause: Throwable) : VaultFailure
        data class AuthenticationFailure(val statusCode: Int) : VaultFailure
        data class SecretNotFound(val secretKey: String) : VaultFailure
        data class InvalidResponse(val message: String) : VaultFailure
        data class ConfigurationFailure(val message: String) : VaultFailure

        /**
         * AuthenticationFailure and SecretNotFound build messages from their fields; the other
         * kinds return their stored message unchanged.
         */
        fun describe(): String = when (this) {
            is VaultFailure.NetworkFailure -> message
            is VaultFailure.AuthenticationFailure -> "Vault returned HTTP $statusCode"
            is VaultFailure.SecretNotFound -> "Vault secret '$secretKey' was not found"
            is VaultFailure.InvalidResponse -> message
            is VaultFailure.ConfigurationFailure -> message
        }
    }

    companion object {
        // A missing result counts as success.
        fun VaultResult<Unit>?.orDefault(): VaultResult<Unit> = this ?: Success(Unit)

        /**
         * A null failure goes through orDefault and becomes Success(Unit).
         */
        fun fromFailure(failure: VaultFailure?): VaultResult<Unit> = failure.orDefault()
    }
}
