/*
 * Describes one named example for a role source, along with its optional contributor and its
 * desired part.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

internal data class RoleCandidate(
    val exampleName: String,
    val roleSource: AsyncApiRoleSource,
    val contributor: AsyncApiNamedExampleContributor?,
    val desired: OptionalPart,
)
