/*
 * Supplies picocli's version lines for the OpenAPI tool and can turn those same lines into a map
 * from label to value.
 */
package io.ralraro.openapi.internal.version

import application.VersionProvider
import io.ralraro.openapi.VersionInfo
import picocli.CommandLine

class OpenApiVersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> {
        return arrayOf(
            "Ralraro OpenAPI Version: ${VersionInfo.describe()}",
            "Ralraro Version: ${VersionProvider().getVersion().first()}",
        )
    }

    companion object {
        // Turns each "Label: value" version line into a map entry
        fun parseVersionMap(): Map<String, String> {
            return OpenApiVersionProvider().getVersion().associate {
                // Splits on colon-space, trims each part and keeps only the first two. For
                // example, the label "Ralraro Version" maps to the text after its first separator.
                val (key, value) = it.split(": ").map { part -> part.trim() }
                key to value
            }
        }
    }
}
