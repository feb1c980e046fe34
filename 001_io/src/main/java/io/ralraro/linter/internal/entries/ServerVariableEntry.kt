/*
 * Ties one swagger ServerVariable to its variable name, the server URL string it is listed under
 * and its source location.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.servers.ServerVariable

internal data class ServerVariableEntry(
    val serverUrl: String,
    val variableName: String,
    val variable: ServerVariable,
    val location: SourceLocation
)
