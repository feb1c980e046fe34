/*
 * Decides which OpenAPI security requirement a step's JIT authentication parameters satisfy.
 * resolve splits the step's parameters into JIT markers and explicit header/query values, then
 * rejects bad markers before any scheme is examined. Each requirement is flattened and matched
 * against the markers, with explicit values counting toward composite requirements, and its
 * profile settings are resolved. selectUniqueMatch then picks a single requirement, and any
 * requirement parts left uncovered turn the result into a Failure.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.profile.ResolvedProfileSettings
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

internal class JitSecuritySelector {
    fun resolve(
        stepName: String,
        parameters: List<StepParameter>,
        schemes: List<OpenAPISecurityScheme>,
        resolver: SchemeProfileResolver,
    ): SecuritySelection {
        // Only parameters that AuthSchemeUtils.isAuthValue accepts are JIT markers; without any,
        // the step gets NoMarkers and no scheme is inspected.
        val jitParameters = parameters.filter(AuthSchemeUtils::isAuthValue)
        if (jitParameters.isEmpty()) return SecuritySelection.NoMarkers

        // Explicit header/query values are kept so they can cover other parts of a composite
        // requirement and be checked for collisions with markers.
        val explicitParameters = parameters
            .filterNot(AuthSchemeUtils::isAuthValue)
            .filter { it.type in jitLocations }

        validateJitParameters(stepName, jitParameters, explicitParameters)?.let { return it }
        return resolveRequirement(stepName, explicitParameters, jitParameters, schemes, resolver)
    }

    /**
     * conflict is set only when one marker hits several parts of a single requirement; profiles
     * keeps its empty default until resolveRequirement copies in the resolver's result.
     */
    private data class RequirementMatch(
        val conflict: String? = null,
        val missingSchemes: List<OpenAPISecurityScheme>,
        val schemeByParameter: List<Pair<StepParameter, OpenAPISecurityScheme>>,
        val profiles: ResolvedProfileSettings = ResolvedProfileSettings(null, null),
    )

    private companion object {
        val jitLocations = setOf(ParameterLocation.HEADER, ParameterLocation.QUERY)
    }

    private fun validateJitParameters(
        stepName: String,
        parameters: List<StepParameter>,
        explicitParameters: List<StepParameter>,
    ): SecuritySelection.Failure? {
        // Checks run in order and the first failure wins: unsupported location, then duplicate
        // destinations, then collision with an explicit value.
        parameters.firstOrNull { it.type !in jitLocations }?.let {
            return SecuritySelection.Failure(
                "JIT authentication is not supported for ${it.type.name.lowercase()} parameter '${it.name}' in step '$stepName'",
            )
        }

        // Markers are grouped by AuthSchemeUtils.toKey, so two markers for one destination fail
        // even if their names differ.
        parameters.groupBy(AuthSchemeUtils::toKey)
            .values
            .firstOrNull { it.size > 1 }
            ?.let {
                return SecuritySelection.Failure(
                    "Multiple JIT authentication parameters in step '$stepName' target the same security parameter '${it.first().name}'",
                )
            }

        val jitKeys = parameters.map(AuthSchemeUtils::toKey).toSet()
        explicitParameters.firstOrNull { AuthSchemeUtils.toKey(it) in jitKeys }?.let {
            return SecuritySelection.Failure(
                "JIT authentication parameter '${it.name}' in step '$stepName' conflicts with an explicitly supplied value at the same destination",
            )
        }

        return null
    }

    private fun resolveRequirement(
        stepName: String,
        explicitParameters: List<StepParameter>,
        jitParameters: List<StepParameter>,
        schemes: List<OpenAPISecurityScheme>,
        resolver: SchemeProfileResolver,
    ): SecuritySelection {
        // Requirements where some marker matches no part are dropped here, so resolver.resolve
        // runs only for requirements that accept every marker.
        val matches = schemes.mapNotNull { scheme ->
            matchScheme(scheme, jitParameters, explicitParameters)?.copy(
                profiles = resolver.resolve(scheme),
            )
        }

        val validMatches = matches.filter { it.conflict == null }
        if (validMatches.isEmpty()) {
            // Conflicts surface only when no requirement matched cleanly, and the first conflict
            // in scheme order is reported.
            matches.mapNotNull { it.conflict }.firstOrNull()?.let { return SecuritySelection.Failure(it) }
            return SecuritySelection.Failure(
                "JIT authentication parameter '${jitParameters.first().name}' in step '$stepName' does not match an OpenAPI security requirement",
            )
        }

        val selected = selectUniqueMatch(validMatches)
            ?: return ambiguousResult(stepName, jitParameters)

        // An incomplete match can still be selected when no complete match exists. It is rejected
        // here, listing the uncovered parts.
        if (selected.missingSchemes.isNotEmpty()) {
            return SecuritySelection.Failure(
                "JIT authentication in step '$stepName' does not satisfy the selected composite security requirement; missing ${selected.missingSchemes.mapNotNull(::describeScheme).joinToString()}",
            )
        }

        return SecuritySelection.Selected(selected.profiles, selected.schemeByParameter)
    }

    // Prefers complete matches, then the one whose schemes are all configured in its profile; null when ambiguous.
    private fun selectUniqueMatch(matches: List<RequirementMatch>): RequirementMatch? {
        // If no match is complete, every match competes. For example, two incomplete matches where
        // only one has all its marker schemes configured in its profile gives one configured
        // match, which is then rejected at the missing-schemes check.
        val complete = matches.filter { it.missingSchemes.isEmpty() }.ifEmpty { matches }
        val configured = complete.filter { match ->
            match.schemeByParameter.all { (_, scheme) ->
                match.profiles.security?.isConfigured(scheme) == true
            }
        }

        // A unique configured match beats everything. Two or more configured matches are ambiguous
        // even if only one is complete. With none configured, a lone complete match is chosen.
        return when {
            configured.size == 1 -> configured.single()
            configured.size > 1 -> null
            complete.size == 1 -> complete.single()
            else -> null
        }
    }

    private fun matchScheme(
        scheme: OpenAPISecurityScheme,
        jitParameters: List<StepParameter>,
        explicitParameters: List<StepParameter>,
    ): RequirementMatch? {
        val flatSchemes = AuthSchemeUtils.flattenSchemes(scheme)
        val schemeByParameter = mutableListOf<Pair<StepParameter, OpenAPISecurityScheme>>()

        for (parameter in jitParameters) {
            val matching = flatSchemes.filter { AuthSchemeUtils.isAuthInRequest(parameter, it) }
            when (matching.size) {
                // One marker with no target in this requirement rejects the whole requirement, not
                // just that marker.
                0 -> return null
                1 -> schemeByParameter += parameter to matching.single()
                else -> return RequirementMatch(
                    missingSchemes = emptyList(),
                    schemeByParameter = emptyList(),
                    conflict = "The selected composite security requirement has multiple schemes targeting '${parameter.name}'",
                )
            }
        }

        // An explicit value may match several parts; the list is only used for membership, so
        // repeats do no harm.
        val explicitSchemes = explicitParameters.flatMap { parameter ->
            flatSchemes.filter { AuthSchemeUtils.isAuthInRequest(parameter, it) }
        }
        val coveredSchemes = schemeByParameter.map { it.second } + explicitSchemes

        // Missing parts are those reached by neither a marker nor an explicit value, compared by
        // equality of the flattened schemes.
        return RequirementMatch(
            missingSchemes = flatSchemes.filterNot(coveredSchemes::contains),
            schemeByParameter = schemeByParameter,
        )
    }

    private fun ambiguousResult(
        stepName: String,
        jitParameters: List<StepParameter>,
    ): SecuritySelection.Failure {
        val parameterList = jitParameters.joinToString { "'${it.name}'" }
        return SecuritySelection.Failure(
            "JIT authentication in step '$stepName' is ambiguous between OpenAPI security requirements for parameters $parameterList",
        )
    }

    /**
     * Scheme types outside these four give null and are dropped by mapNotNull, so the missing list
     * in the message can leave them out.
     */
    private fun describeScheme(scheme: OpenAPISecurityScheme): String? = when (scheme) {
        is APIKeyInHeaderSecurityScheme -> "header '${scheme.name}'"
        is APIKeyInQueryParamSecurityScheme -> "query '${scheme.name}'"
        is BearerSecurityScheme, is BasicAuthSecurityScheme -> "header 'Authorization'"
        else -> null
    }
}
