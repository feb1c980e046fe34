package io.ralraro.build.reporter

/** Version and build metadata of this reporter. */
object VersionInfo {
    val version: String = "0.1.6"
    val gitCommit: String = "6518aa267c246620d02ac4138ef9361d65829470"
    /**
     * Short form is the first eight characters of gitCommit; keep both in step.
     */
    val gitShortCommit: String = "6518aa26"
    val group: String = "io.ralraro.build-reporter"
    val name: String = "ralraro-reporter"

    /** e.g. "v0.1.6". */
    fun describe(): String = "v$version"
}
