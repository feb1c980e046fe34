package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.JULForwarder
import io.ralraro.arazzo.internal.cli.commands.ArazzoCliConfigurer
import io.ralraro.arazzo.internal.cli.commands.RootCommand
import io.ralraro.core.utilities.SystemExit
import picocli.CommandLine

/**
 * Entry point: forwards args to picocli, with subcommands registered via
 * [ArazzoCliConfigurer].
 */
class ArazzoMain {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before the command line is built, so usage help is sized to the terminal width.
            configureUsageWidth()
            bridgeJul()
            val cmd = CommandLine(RootCommand())
            ArazzoCliConfigurer.configure(cmd)
            // Print the version banner unless the version or completion output is requested
            val showVersionBanner = args.none { it == "-V" || it == "--version" || it == "generate-completion" }
            // The banner goes to stdout before the command runs, so it always comes before that
            // command's output.
            if (showVersionBanner) {
                cmd.printVersionHelp(System.out)
                println()
            }
            val exitCode = cmd.execute(*args)
            // The exit code from picocli is passed straight through as the process exit status.
            SystemExit.exitWith(exitCode)
        }

        // Forward java.util.logging output to Ralraro's logging.
        private fun bridgeJul() {
            JULForwarder.forward()
        }

        private fun configureUsageWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }
    }
}
