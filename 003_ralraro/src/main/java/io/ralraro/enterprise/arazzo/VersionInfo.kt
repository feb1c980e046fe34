/*
 * Holds fixed build coordinates and commit identifiers, and formats the version as a short label.
 */
package io.ralraro.enterprise.arazzo

object VersionInfo {
    val group: String = "io.ralraro.enterprise"
    val name: String = "arazzo"
    val version: String = "1.4.0"
    val gitCommit: String = "4e868a8e1b72eafd193c1304fbc3d0064beb5b10"
    val gitShortCommit: String = "4e868a8e"

    /**
     * Yields only the version with a leading "v", e.g. "v1.4.0", without any commit hash.
     */
    fun describe(): String = "v$version"
}
