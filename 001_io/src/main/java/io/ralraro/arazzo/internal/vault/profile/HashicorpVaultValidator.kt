/*
 * Checks HashiCorp Vault profile settings and gathers every problem found, tagging each failure
 * with the "vault" section and its "profiles.<key>" entry. validateProfiles inspects raw partial
 * profiles field by field. collectFailures instead relies on each completed VaultSecretSource's
 * own validate. Both combine the tagged failures with Result.fromResults and return null when the
 * combined result is not a failure.
 */
package io.ralraro.arazzo.internal.vault.profile

import io.ralraro.core.Result
import io.ralraro.arazzo.internal.vault2.VaultSecretSource
import io.ralraro.arazzo.internal.vault2.VaultUrlValidator.isBlankPath
import io.ralraro.arazzo.internal.vault2.VaultUrlValidator.validateUrl

object HashicorpVaultValidator {
    fun validateProfiles(profiles: Map<String, HashicorpVaultPartial>): Result? {
        val failures = profiles.flatMap { (profileKey, profile) ->
            validateProfile(profile).map { failure ->
                failure.breadCrumb("vault").breadCrumb("profiles.$profileKey")
            }
        }

        // The safe cast turns any combined result that is not a Result.Failure into null, so
        // callers treat null as nothing to report.
        return Result.fromResults(failures) as? Result.Failure
    }

    fun collectFailures(profiles: Map<String, VaultSecretSource>): Result? {
        val failures = profiles.mapNotNull { (profileKey, profile) ->
            (profile.validate() as? Result.Failure)?.breadCrumb("vault")?.breadCrumb("profiles.$profileKey")
        }

        return Result.fromResults(failures) as? Result.Failure
    }

    /**
     * Only fields that are set are checked, and a null field adds no failure. Several failures
     * from one profile are all kept.
     */
    private fun validateProfile(profile: HashicorpVaultPartial): List<Result.Failure> = buildList {
        profile.url?.let { url ->
            val urlViolation = validateUrl(url)
            if (urlViolation != null) {
                add(Result.Failure(urlViolation, breadCrumb = "url"))
            }
        }

        // Any value outside 1..2, for example 0 or 3, adds a failure.
        profile.version?.takeIf { it !in 1..2 }?.let {
            add(Result.Failure("HashiCorp Vault KV version must be 1 or 2", breadCrumb = "version"))
        }

        profile.mount?.takeIf { isBlankPath(it) }?.let {
            add(Result.Failure("HashiCorp Vault mount must not be blank", breadCrumb = "mount"))
        }

        // isBlank matches both the empty string and whitespace-only text such as "  ".
        profile.namespace?.takeIf { it.isBlank() }?.let {
            add(Result.Failure("HashiCorp Vault namespace must not be blank", breadCrumb = "namespace"))
        }

        profile.tokenKey?.takeIf { it.isBlank() }?.let {
            add(Result.Failure("HashiCorp Vault token key must include token key", breadCrumb = "tokenKey"))
        }
    }

    private const val PROFILE_TYPE = "hashicorp"
}
