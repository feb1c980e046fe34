/*
 * Bundles one swagger Operation with its path string, HTTP method and source location, plus a kind
 * that defaults to PATH when omitted.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem

internal data class OperationEntry(
    val path: String,
    val method: PathItem.HttpMethod,
    val operation: Operation,
    val location: SourceLocation,
    val kind: EntryKind = EntryKind.PATH
)
