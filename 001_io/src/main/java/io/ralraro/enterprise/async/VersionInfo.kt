/*
 * Holds the same fixed build constants as its sibling object, but with the name async, and formats
 * a version label.
 */
package io.ralraro.enterprise.async

object VersionInfo {
  val version: String = "1.29.1"
  val gitCommit: String = "9db5c87b3779d2dc6f99beb864ab1b7178f84f1f"
  val gitShortCommit: String = "9db5c87b"
  val group: String = "io.ralraro.enterprise"
  val name: String = "async"

  /**
   * The short commit goes inside the parentheses, not the full gitCommit.
   */
  fun describe(): String {
    return "v${version}(${gitShortCommit})"
  }
}
