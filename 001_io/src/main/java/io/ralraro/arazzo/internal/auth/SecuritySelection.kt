/*
 * Models the three outcomes of choosing security for a step: no markers, a failure message, or
 * resolved profiles with a security scheme matched to each step parameter.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.profile.ResolvedProfileSettings
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.conversions.OpenAPISecurityScheme

sealed interface SecuritySelection {
    data object NoMarkers : SecuritySelection
    data class Failure(val message: String) : SecuritySelection
    data class Selected(
        val profiles: ResolvedProfileSettings,
        val schemeByParameter: List<Pair<StepParameter, OpenAPISecurityScheme>>,
    ) : SecuritySelection
}
