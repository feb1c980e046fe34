// Stand-in for the missing shared library: the reporter's own command (send-report), listed by ReporterSubcommands.
package io.ralraro.reporter.commands

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.ReportTracker
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "send-report",
    mixinStandardHelpOptions = true,
    description = ["Send a generated report (CTRF or SARIF JSON) to Ralraro Insights"],
    defaultValueProvider = GitReportDefaultValueProvider::class
)
class SendReportCommand : Callable<Int> {
    @CommandLine.Option(names = ["--report-file"], required = true, description = ["The report file to send"])
    lateinit var reportFile: File

    @CommandLine.Option(names = ["--type"], description = ["Report type: \${COMPLETION-CANDIDATES} (default: \${DEFAULT-VALUE})"])
    var type: RawReportType = RawReportType.TEST

    @CommandLine.ArgGroup(heading = "%nInsights reporting options:%n", exclusive = false)
    var options: InsightsReportOptionsWithConfig = InsightsReportOptionsWithConfig()

    override fun call(): Int {
        options.validate()
        if (!reportFile.isFile) {
            System.err.println("Report file not found: ${reportFile.path}")
            return 1
        }
        val report = try {
            ObjectMapper().readTree(reportFile)
        } catch (e: Exception) {
            System.err.println("The report file ${reportFile.path} is not JSON: ${e.message}")
            return 1
        }
        val tracker = ReportTracker.instance
        val result = tracker.send(report, type, options, ReportConfig(options.configPath))
        return if (result == null) {
            System.err.println("The report was not sent: ${tracker.skipped.lastOrNull().orEmpty()}")
            1
        } else {
            println("Report ${reportFile.path} sent: $result")
            0
        }
    }
}
