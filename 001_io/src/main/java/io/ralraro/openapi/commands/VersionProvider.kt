package io.ralraro.openapi.commands

import io.ralraro.enterprise.openapi.VersionInfo
import picocli.CommandLine

class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> = arrayOf(
        "Ralraro Enterprise Version: ${VersionInfo.describe()}",
        "Ralraro Version: ${io.ralraro.enterprise.core.VersionInfo.describe()}",
    )

    companion object {
        // Splits each line at ": ", so "Ralraro Version: x" becomes the key "Ralraro Version"
        // with value "x".
        fun versionMap(): Map<String, String> = VersionProvider().version.associate { line ->
            val (key, value) = line.split(": ").map(String::trim)
            key to value
        }
    }
}
