// Stand-in for the missing shared library: io.ralraro.reporter.commands.InsightsReportOptions,
// InsightsReportOptionsWithConfig (written from their callers; used as picocli argument groups).
package io.ralraro.reporter.commands

import io.ralraro.reporter.dto.LintServerRalraroMetadata
import picocli.CommandLine.Option

/** Options that identify a run when its reports are sent to the insights server. */
open class InsightsReportOptions {
    @Option(names = ["--insights-ci", "--ci"], description = ["Mark the run as a CI build"])
    var ci: Boolean = false

    @Option(names = ["--repo-id"], description = ["Repository id reported to insights"])
    var repoId: String? = null

    @Option(names = ["--repo-name"], description = ["Repository name reported to insights (default: from git)"])
    var repoName: String? = null

    @Option(names = ["--repo-url"], description = ["Repository URL reported to insights (default: from git)"])
    var repoUrl: String? = null

    @Option(names = ["--branch-name"], description = ["Branch name reported to insights (default: from git)"])
    var branchName: String? = null

    @Option(names = ["--build-id"], description = ["CI build id reported to insights"])
    var buildId: String? = null

    @Option(names = ["--run-attempt"], description = ["CI run attempt reported to insights"])
    var runAttempt: String? = null

    @Option(names = ["--insights-metadata"], description = ["Extra key=value metadata sent with reports"])
    var metadata: MutableMap<String, String> = mutableMapOf()

    var ralraroMetadata: LintServerRalraroMetadata? = null

    /** Fills the fields left unset from the CI environment and the local git repository. */
    open fun useDefaults(): InsightsReportOptions {
        val env = System.getenv()
        if (buildId == null) buildId = env["GITHUB_RUN_ID"] ?: env["BUILD_ID"] ?: env["CI_PIPELINE_ID"] ?: env["BUILD_BUILDID"]
        if (runAttempt == null) runAttempt = env["GITHUB_RUN_ATTEMPT"]
        if (!ci) ci = env["CI"].equals("true", ignoreCase = true) || buildId != null
        if (repoId == null) repoId = env["GITHUB_REPOSITORY_ID"]
        if (repoName == null) repoName = env["GITHUB_REPOSITORY"]?.substringAfterLast('/') ?: GitReportDefaultValueProvider.repoName()
        if (repoUrl == null) repoUrl = GitReportDefaultValueProvider.repoUrl()
        if (branchName == null) branchName = env["GITHUB_HEAD_REF"]?.takeIf { it.isNotBlank() } ?: env["GITHUB_REF_NAME"] ?: GitReportDefaultValueProvider.branchName()
        return this
    }

    /** The stand-in sends nothing to an insights server, so no option combination is refused. */
    open fun validate() {
    }

    companion object {
        /** Options taken from the environment alone, for programmatic use. */
        fun sniff(): InsightsReportOptions = InsightsReportOptions().useDefaults()
    }
}

/** The insights options plus the path of the ralraro config file the run uses. */
open class InsightsReportOptionsWithConfig : InsightsReportOptions() {
    @Option(names = ["--config"], description = ["Path of the ralraro configuration file"])
    @set:JvmName("assignConfigPath")
    var configPath: String? = null

    /** Sets the config path (callers pass it as a function reference). */
    fun setConfigPath(path: String?) {
        configPath = path
    }

    override fun useDefaults(): InsightsReportOptionsWithConfig {
        super.useDefaults()
        return this
    }
}
