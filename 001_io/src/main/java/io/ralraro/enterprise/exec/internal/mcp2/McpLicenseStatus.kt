/*
 * Lists the four license outcomes, which Jackson writes as their lowercase values rather than
 * their names.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import com.fasterxml.jackson.annotation.JsonValue

enum class McpLicenseStatus(
    @JsonValue val value: String,
) {
    VALID("valid"),
    UNAVAILABLE("unavailable"),
    INVALID("invalid"),
    INSUFFICIENT("insufficient"),
}
