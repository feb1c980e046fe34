/*
 * Turns a step's security selection into a marker result. A NoMarkers selection passes straight
 * through, and a Failure selection becomes a failure result. For a Selected selection, each step
 * parameter's scheme is resolved through an AuthHeaderResolver built on a CredentialResolver over
 * the selection's vault. The resolved value must target the same location and name as the step
 * parameter it fills.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation

class JitAuthResolver {
    /**
     * A new AuthHeaderResolver and CredentialResolver are built on each call that has a Selected
     * selection.
     */
    fun resolve(
        stepId: String,
        session: Session,
        selection: SecuritySelection
    ): MarkerResult = when (selection) {
        SecuritySelection.NoMarkers -> MarkerResult.NoMarkers
        is SecuritySelection.Failure -> MarkerResult.MarkerFailure(selection.message)
        is SecuritySelection.Selected -> resolveParameters(
            selection = selection,
            stepId = stepId,
            session = session,
            authHeaderResolver = AuthHeaderResolver(CredentialResolver(selection.profiles.vault)),
        )
    }

    private fun resolveParameters(
        selection: SecuritySelection.Selected,
        stepId: String,
        session: Session,
        authHeaderResolver: AuthHeaderResolver,
    ): MarkerResult {
        // Starting from an empty success means a selection with no parameters yields MarkerSuccess
        // with an empty map.
        var result: MarkerResult = MarkerResult.MarkerSuccess(emptyMap())
        // Once a parameter has failed, the remaining ones are skipped and the failure is kept
        for ((parameter, scheme) in selection.schemeByParameter) {
            if (result !is MarkerResult.MarkerSuccess) continue
            result = when (val authResult = authHeaderResolver.resolve(selection.profiles.security, session, scheme)) {
                is AuthResult.AuthFailure ->
                    MarkerResult.MarkerFailure(
                        "JIT authentication for step '$stepId' parameter '${parameter.name}' failed: ${authResult.describe()}"
                    )

                is AuthResult.AuthSuccess ->
                    if (authResult.parameter.matches(parameter)) {
                        // Values are keyed by the step parameter rather than by the resolved
                        // security parameter.
                        result.copy(values = result.values + (parameter to authResult.parameter.value))
                    } else {
                        // A successful resolution aimed at another name or location becomes a
                        // failure, so the value is never placed where the step did not ask for it.
                        MarkerResult.MarkerFailure(
                            "JIT authentication for step '$stepId' parameter '${parameter.name}' resolved to a different request destination"
                        )
                    }
            }
        }
        return result
    }

    /**
     * Query names compare exactly, while header names ignore case. For example, "X-Api-Key"
     * matches "x-api-key" as a header but not as a query parameter.
     */
    private fun SecurityParameter.matches(parameter: StepParameter): Boolean = when (location) {
        SecurityParameterLocation.QUERY ->
            parameter.type == ParameterLocation.QUERY && parameter.name == name

        SecurityParameterLocation.HEADER ->
            parameter.type == ParameterLocation.HEADER && parameter.name.equals(name, ignoreCase = true)
    }
}
