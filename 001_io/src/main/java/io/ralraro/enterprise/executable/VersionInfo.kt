/*
 * Holds fixed build coordinates and commit identifiers; describe() renders the version followed by
 * the short commit in parentheses, e.g. v1.29.1 then the eight-character hash.
 */
package io.ralraro.enterprise.executable

object VersionInfo {
    val group: String = "io.ralraro.enterprise"
    val name: String = "executable"
    val version: String = "1.29.1"
    val gitCommit: String = "9db5c87b3779d2dc6f99beb864ab1b7178f84f1f"
    val gitShortCommit: String = "9db5c87b"

    fun describe(): String {
        return "v${version}(${gitShortCommit})"
    }
}
