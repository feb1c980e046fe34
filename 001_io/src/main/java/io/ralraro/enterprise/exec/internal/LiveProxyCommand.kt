/*
 * Extends the proxy command with a --live switch: when present, a LiveProxyRunner is configured
 * and run, otherwise the inherited recording proxy runs. --live arrives as an unmatched argument
 * rather than a declared option. executeParsed is called directly by the execution strategy, so it
 * does its own checks for stray arguments, help and version before it chooses a mode.
 */
package io.ralraro.enterprise.exec.internal

import application.ProxyCommand
import io.ralraro.studio.internal.runner.LiveProxyRunner
import picocli.CommandLine

class LiveProxyCommand : ProxyCommand() {
    @CommandLine.Option(names = ["-c", "--config"], description = ["Live proxy configuration"])
    var configPath: String? = null

    @CommandLine.Unmatched
    var unmatchedArgs: Array<String> = emptyArray()

    /**
     * Reads the field that picocli fills with unmatched arguments.
     */
    val isLiveMode: Boolean get() = unmatchedArgs.contains("--live")

    fun executeParsed(parseResult: CommandLine.ParseResult): Int {
        val commandLine = parseResult.commandSpec().commandLine()
        val liveRequested = parseResult.unmatched().contains("--live")
        // For "proxy --live extra", unmatched is ["--live", "extra"], so this fails with "Unknown
        // arguments: extra".
        val materialUnmatchedArgs = parseResult.unmatched().filterNot { it == "--live" }
        if (materialUnmatchedArgs.isNotEmpty()) {
            throw CommandLine.ParameterException(commandLine, "Unknown arguments: ${materialUnmatchedArgs.joinToString()}")
        }

        // Options that the selected mode does not know are rejected
        val knownOptions = CommandLine(if (liveRequested) LiveProxyRunner() else ProxyCommand()).commandSpec.optionsMap().keys
        // An option is accepted if any of its names exists on the command for the chosen mode;
        // options matched only by this class are rejected.
        val unknownOptions = parseResult.matchedOptions().filterNot { spec -> spec.names().any { it in knownOptions } }
        // Live mode also refuses positional arguments, which recording mode still accepts.
        if (unknownOptions.isNotEmpty() || liveRequested && parseResult.matchedPositionals().isNotEmpty()) {
            val mode = if (liveRequested) "live" else "recording"
            throw CommandLine.ParameterException(commandLine, "Arguments are not supported in $mode mode")
        }

        if (parseResult.isUsageHelpRequested) {
            // --live and the live-mode footer are added only to this temporary help command, so
            // usage shows them without declaring them on the real command.
            val usageCommand = CommandLine(if (liveRequested) LiveProxyRunner() else ProxyCommand()).apply {
                commandSpec.addOption(
                    CommandLine.Model.OptionSpec.builder("--live")
                        .type(Boolean::class.javaPrimitiveType)
                        .description("Use the Enterprise live proxy")
                        .build()
                )
                commandSpec.usageMessage().footer(
                    "",
                    "Live mode:",
                    "  proxy --live [-c < file> | --config < file>] [--host <host>] [--debug]",
                    "",
                    "  Configure the live proxy through the configuration file.",
                    "  -c, --config is optional; defaults to ralraro.yaml.",
                    "  Recording options such as --target and --port are unavailable.",
                )
            }
            // Usage is printed with the original command's stream and colour scheme.
            usageCommand.usage(commandLine.out, commandLine.colorScheme)
            return 0
        }
        if (parseResult.isVersionHelpRequested) {
            commandLine.printVersionHelp(commandLine.out)
            return 0
        }

        // The recording path discards the result of super.call and always returns 0.
        return if (liveRequested) buildLiveCommand().call() else super.call().let { 0 }
    }

    fun buildLiveCommand(): LiveProxyRunner {
        return LiveProxyRunner().also { command ->
            command.configPath = configPath ?: "ralraro.yaml"
            command.host = host ?: "localhost"
            command.debug = debugLog ?: false
        }
    }
}
