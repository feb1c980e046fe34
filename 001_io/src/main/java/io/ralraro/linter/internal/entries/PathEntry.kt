/*
 * Holds one swagger PathItem together with its path string and source location.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

internal data class PathEntry(val path: String, val pathItem: PathItem, val location: SourceLocation)
