// Stand-in for the missing shared library: io.ralraro.reporter.commands.ReporterSubcommands (written from its callers).
package io.ralraro.reporter.commands

/** The reporting library's own top-level commands. */
object ReporterSubcommands {
    fun subcommands(): Array<Any> = arrayOf(SendReportCommand())
}
