// Stand-in for the missing shared library: io.ralraro.core.git.SystemGit (written from its callers).
package io.ralraro.core.git

import java.io.File
import java.util.concurrent.TimeUnit

class GitCommandFailed(command: List<String>, exitCode: Int, output: String) :
    RuntimeException("Command '${command.joinToString(" ")}' failed with exit code $exitCode: ${output.trim()}")

/** Runs the `git` program found on the PATH in [workingDirectory]. */
class SystemGit(private val workingDirectory: String = ".") {
    private fun execute(vararg args: String): String {
        val command = listOf("git") + args
        val process = ProcessBuilder(command)
            .directory(File(workingDirectory))
            .redirectErrorStream(true)
            .start()
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            throw GitCommandFailed(command, -1, "timed out")
        }
        if (process.exitValue() != 0) throw GitCommandFailed(command, process.exitValue(), output)
        return output.trim()
    }

    fun workingDirectoryIsGitRepo(): Boolean =
        File(workingDirectory).isDirectory && runCatching { execute("rev-parse", "--is-inside-work-tree") == "true" }.getOrDefault(false)

    fun gitRoot(): String = execute("rev-parse", "--show-toplevel")

    fun currentBranch(): String = execute("rev-parse", "--abbrev-ref", "HEAD")

    fun getRemoteUrl(name: String = "origin"): String = execute("remote", "get-url", name)

    fun clone(repositoryUrl: String, targetDirectory: File): SystemGit {
        execute("clone", repositoryUrl, targetDirectory.absolutePath)
        return SystemGit(targetDirectory.absolutePath)
    }

    fun checkout(branchName: String): SystemGit = also { execute("checkout", branchName) }

    fun pull(): SystemGit = also { execute("pull") }
}
