// Stand-in for the missing shared library: application.ConfigCommand and application.ConfigCommandProvider (written from their callers).
package application

import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.core.configFilePath
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

/** Plugs more `config` subcommands in; implementations are found with java.util.ServiceLoader. */
interface ConfigCommandProvider {
    fun subcommands(): List<Any>
}

@Command(
    name = "config",
    mixinStandardHelpOptions = true,
    description = ["Work with the Ralraro configuration file"],
)
class ConfigCommand : Runnable {
    @CommandLine.Spec
    lateinit var spec: CommandLine.Model.CommandSpec

    override fun run() {
        spec.commandLine().usage(System.out)
    }

    @Command(
        name = "validate",
        mixinStandardHelpOptions = true,
        description = ["Validate a Ralraro configuration file against its schema"],
    )
    class Validate : Callable<Int> {
        @Parameters(index = "0", arity = "0..1", paramLabel = "<configFile>", description = ["Configuration file (default: the ralraro config file of the current directory)"])
        var inputFile: File? = null

        override fun call(): Int {
            val file = inputFile ?: File(configFilePath)
            if (!file.isFile) {
                System.err.println("Config file not found: ${file.path}")
                return 1
            }
            return when (val result = RalraroConfigValidator().validate(file)) {
                is ConfigValidationResult.Invalid -> {
                    System.err.println("Config file ${file.path} is invalid:")
                    result.output.forEach { System.err.println("  ${it.instanceLocation}: ${it.error.orEmpty()}") }
                    1
                }
                else -> {
                    println("Config file ${file.path} is valid")
                    0
                }
            }
        }
    }

    companion object {
        fun commandLine(): CommandLine {
            val commandLine = CommandLine(ConfigCommand()).addSubcommand(Validate())
            loadServices(ConfigCommandProvider::class.java).forEach { provider ->
                provider.subcommands().forEach { commandLine.addSubcommand(it) }
            }
            return commandLine
        }
    }
}
