/*
 * Works out whether a specification file is OpenAPI or AsyncAPI from its top-level keys, and
 * records whether that protocol takes a base URL.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory

import java.io.File

enum class SpecificationProtocol(val displayName: String, val supportsBaseUrl: Boolean) {
    OPENAPI("OpenAPI", true),
    ASYNCAPI("AsyncAPI", false),
    ;

    companion object {
        fun from(file: File): SpecificationProtocol {
            // Any read or parse failure surfaces as an IllegalArgumentException that names the
            // file.
            val root: JsonNode = runCatching { ObjectMapper(YAMLFactory()).readTree(file) }
                .getOrElse { throw IllegalArgumentException("Could not read specification ${file.path}: ${it.message}") }
            // OpenAPI is checked first, so a root holding both openapi and asyncapi keys counts as
            // OPENAPI.
            return if (root.has("openapi") || root.has("swagger")) {
                OPENAPI
            } else if (root.has("asyncapi")) {
                ASYNCAPI
            } else {
                throw IllegalArgumentException("Could not determine the protocol for ${file.path}.")
            }
        }
    }
}
