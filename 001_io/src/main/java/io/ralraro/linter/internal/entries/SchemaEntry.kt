/*
 * Keeps a schema name with its source location; the schema itself may be null.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.media.Schema

internal data class SchemaEntry(val name: String, val schema: Schema<*>?, val location: SourceLocation)
