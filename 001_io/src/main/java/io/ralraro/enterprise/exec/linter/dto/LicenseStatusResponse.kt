/*
 * Holds a license status and its expiry time, both kept as plain strings and bound from JSON by
 * Jackson.
 */
package io.ralraro.enterprise.exec.linter.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LicenseStatusResponse @JsonCreator constructor(
    @JsonProperty("expiresAt")
    val expiresAt: String,
    @JsonProperty("status")
    val status: String
)
