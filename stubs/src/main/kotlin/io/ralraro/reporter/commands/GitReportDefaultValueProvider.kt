// Stand-in for the missing shared library: io.ralraro.reporter.commands.GitReportDefaultValueProvider (written from its callers).
package io.ralraro.reporter.commands

import picocli.CommandLine
import java.io.File
import java.util.concurrent.TimeUnit

/** Supplies defaults for the repository options from the git repository of the current directory. */
class GitReportDefaultValueProvider : CommandLine.IDefaultValueProvider {
    override fun defaultValue(argSpec: CommandLine.Model.ArgSpec): String? {
        val option = argSpec as? CommandLine.Model.OptionSpec ?: return null
        return when (option.longestName()) {
            "--repo-name" -> repoName()
            "--repo-url" -> repoUrl()
            "--branch-name" -> branchName()
            else -> null
        }
    }

    companion object {
        internal fun git(vararg args: String): String? = runCatching {
            val process = ProcessBuilder(listOf("git") + args).directory(File(".")).redirectErrorStream(false).start()
            process.outputStream.close()
            val out = process.inputStream.bufferedReader().readText().trim()
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy()
                return null
            }
            out.takeIf { process.exitValue() == 0 && it.isNotEmpty() }
        }.getOrNull()

        fun repoUrl(): String? = git("config", "--get", "remote.origin.url")

        fun repoName(): String? =
            repoUrl()?.trimEnd('/')?.substringAfterLast('/')?.substringAfterLast(':')?.removeSuffix(".git")
                ?: git("rev-parse", "--show-toplevel")?.let { File(it).name }

        fun branchName(): String? = git("rev-parse", "--abbrev-ref", "HEAD")?.takeIf { it != "HEAD" }
    }
}
