/*
 * Validates the security and vault profile sections once, lazily, then answers per-binding lookups
 * from that cached result. buildPrepared checks the raw maps, validates each section's structure,
 * resolves inheritance, completes only the profiles that bindings name, and validates the
 * completed profiles. The first failure ends the chain, and any ProfileException becomes a Failure
 * with empty maps. validate exposes that result, and resolve checks it before picking a security
 * and a vault profile through binding resolvers built from the same sections.
 */
package io.ralraro.arazzo.internal.profile

import io.ralraro.arazzo.internal.auth.SecurityConfig
import io.ralraro.arazzo.internal.profile2.ProfileBindingContext
import io.ralraro.arazzo.internal.profile2.ProfileBindingResolver
import io.ralraro.arazzo.internal.profile2.ProfileSection
import io.ralraro.arazzo.internal.profile2.ProfileSectionValidator
import io.ralraro.arazzo.internal.security.SecurityConfigValidator
import io.ralraro.arazzo.internal.security.SecurityPartial
import io.ralraro.arazzo.internal.vault.profile.HashicorpVaultPartial
import io.ralraro.arazzo.internal.vault.profile.HashicorpVaultValidator
import io.ralraro.arazzo.internal.vault2.VaultSecretSource
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Result

internal class ProfileResolver(
    private val securityProfiles: ProfileSection<SecurityPartial>?,
    private val vaultProfiles: ProfileSection<HashicorpVaultPartial>?
) {
    /**
     * On failure both maps are empty, so only validation carries information.
     */
    private data class PreparedProfiles(
        val security: Map<String, SecurityConfig>,
        val vault: Map<String, VaultSecretSource>,
        val validation: Result
    )

    /**
     * Null when the section is absent, in which case selectProfile yields null for that kind.
     */
    private val securityRefs = securityProfiles?.let {
        ProfileBindingResolver(it.bindings.map { binding -> binding.binding }, "security")
    }
    private val vaultRefs = vaultProfiles?.let {
        ProfileBindingResolver(it.bindings.map { binding -> binding.binding }, "vault")
    }
    /**
     * Shared by validate and resolve; SYNCHRONIZED makes concurrent first calls wait for a single
     * buildPrepared run.
     */
    private val resolved = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { buildPrepared() }

    fun validate(): Result = resolved.value.validation

    fun resolve(binding: ProfileBindingContext, scheme: OpenAPISecurityScheme? = null): ResolvedProfileSettings {
        val prepared = resolved.value
        // Runs before any lookup, so a failed configuration goes through throwOnFailure instead of
        // reaching the empty maps.
        prepared.validation.throwOnFailure()

        // Vault selection passes no scheme, so only the binding context picks the vault profile.
        return ResolvedProfileSettings(
            security = securityRefs.selectProfile(binding, scheme, prepared.security),
            vault = vaultRefs.selectProfile(binding, null, prepared.vault)
        )
    }

    private fun buildPrepared(): PreparedProfiles {
        return try {
            val securityMap0 = securityProfiles?.profiles.orEmpty()
            val vaultMap0 = vaultProfiles?.profiles.orEmpty()
            // The elvis chain stops at the first failure: vault profiles are checked only when the
            // security check returns null.
            val validationFailure = SecurityConfigValidator.validateSecuritySchemes(securityMap0)
                ?: HashicorpVaultValidator.validateProfiles(vaultMap0)
            if (validationFailure != null) return PreparedProfiles(emptyMap(), emptyMap(), validationFailure)

            val securityPartials = inheritPartials(securityProfiles, "security", vaultAllowed = true)
            val vaultPartials = inheritPartials(vaultProfiles, "vault", vaultAllowed = false)
            val securityMap = securityPartials
                .completeProfiles<SecurityConfig, SecurityPartial>(securityProfiles, "security")
            val vaultMap = vaultPartials
                .completeProfiles<VaultSecretSource, HashicorpVaultPartial>(vaultProfiles, "vault")
            // Same precedence here: a security profile failure is reported instead of any vault
            // failure.
            val validationResult = SecurityConfigValidator.validateSecurityProfiles(securityMap)
                ?: HashicorpVaultValidator.collectFailures(vaultMap)
                ?: Result.Success()

            PreparedProfiles(securityMap, vaultMap, validationResult)
        } catch (e: ProfileException) {
            PreparedProfiles(
                emptyMap(),
                emptyMap(),
                Result.Failure(e.message ?: "Invalid profile configuration")
            )
        }
    }

    private fun <Partial : PartialProfile<*, Partial>> inheritPartials(
        section: ProfileSection<Partial>?,
        path: String,
        vaultAllowed: Boolean
    ): Map<String, Partial> {
        if (section == null) return emptyMap()

        ProfileSectionValidator(section, path, vaultAllowed).validate()?.let {
            throw ProfileException(it)
        }

        return try {
            ProfileInheritance(section.profiles).resolveAll()
        } catch (e: ProfileException) {
            // Prefixes the section, e.g. "Invalid 'security' profile inheritance: Profile
            // inheritance cycle detected: a -> b -> a".
            throw ProfileException("Invalid '$path' profile inheritance: ${e.message}")
        }
    }

    private fun <Complete, Partial : PartialProfile<Complete, Partial>> Map<String, Partial>.completeProfiles(
        section: ProfileSection<Partial>?,
        path: String
    ): Map<String, Complete> {
        val bindings = section?.bindings.orEmpty()

        // Only profiles that some binding uses are completed; "none" is skipped, and distinct
        // completes a shared profile once, so unreferenced profiles are never completed or
        // validated.
        return bindings
            .map { it.binding.use }
            .filter { it != "none" }
            .distinct()
            .associateWith { profileName ->
                try {
                    getValue(profileName).complete()
                } catch (e: IllegalArgumentException) {
                    throw ProfileException("Invalid '$path' profile '$profileName': ${e.message ?: "could not complete profile"}")
                }
            }
    }

    // A binding resolved to "none" explicitly selects no profile.
    private fun <Complete> ProfileBindingResolver?.selectProfile(
        binding: ProfileBindingContext,
        scheme: OpenAPISecurityScheme?,
        profiles: Map<String, Complete>
    ): Complete? = this?.resolve(binding, scheme)?.takeUnless { it == "none" }?.let { profiles.getValue(it) }
}
