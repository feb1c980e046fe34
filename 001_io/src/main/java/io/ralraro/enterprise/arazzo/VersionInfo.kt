/*
 * Holds fixed build constants for this package and joins the version and short commit into one
 * label.
 */
package io.ralraro.enterprise.arazzo

object VersionInfo {
  val version: String = "1.29.1"
  val gitCommit: String = "9db5c87b3779d2dc6f99beb864ab1b7178f84f1f"
  val gitShortCommit: String = "9db5c87b"
  val group: String = "io.ralraro.enterprise"
  val name: String = "arazzo"

  /**
   * With the values above, this returns v1.29.1(9db5c87b).
   */
  fun describe(): String {
    return "v${version}(${gitShortCommit})"
  }
}
