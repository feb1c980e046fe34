// Stand-in for the missing shared library: application.backwardCompatibility.BackwardCompatibilityCheckOptions (written from its callers).
package application.backwardCompatibility

import picocli.CommandLine.Option

/** Options of the backward compatibility checks; a picocli mixin. */
class BackwardCompatibilityCheckOptions {
    @Option(names = ["--base-branch"], description = ["Git branch, tag or commit to compare against (default: the remote's default branch, else HEAD)"])
    var baseBranch: String? = null

    @Option(names = ["--target-path"], description = ["Check only specifications under this file or directory"])
    var targetPath: String = ""

    @Option(names = ["--repo-dir"], description = ["Directory inside the git repository (default: the current directory)"])
    var repoDir: String = "."

    @Option(names = ["--strict"], description = ["Fail on breaking changes even when no consumer uses them"])
    var strictMode: Boolean = false

    @Option(names = ["--debug"], description = ["Write debug logs"])
    var debugLog: Boolean? = null
}
