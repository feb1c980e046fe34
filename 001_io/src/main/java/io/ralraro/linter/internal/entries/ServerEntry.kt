/*
 * Records a server URL string together with its source location.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

internal data class ServerEntry(val url: String, val location: SourceLocation)
