/*
 * Links a role candidate to the named-example contributor that supplies it.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

internal data class ExistingItem(
    val candidate: RoleCandidate,
    val contributor: AsyncApiNamedExampleContributor,
)
