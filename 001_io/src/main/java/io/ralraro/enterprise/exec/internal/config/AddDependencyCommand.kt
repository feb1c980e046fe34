/*
 * Adds one named OpenAPI or Kafka AsyncAPI dependency to an existing configuration file as a
 * picocli subcommand. The call first checks the name, then resolves the specification to a
 * canonical file and derives its protocol from that file. The protocol decides whether a base URL
 * is allowed and how the server overrides are checked. Only after every check passes is a
 * DependencyInput handed to an editor built from the config file. The canonical path of the config
 * is printed at the end.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Option
import picocli.CommandLine.Spec

@Command(
    name = "add-dependency",
    mixinStandardHelpOptions = true,
    description = [
        "Add one named OpenAPI or Kafka AsyncAPI dependency to an existing v3 configuration.",
        "Creates components.services.<name>, components.runOptions.<name>Mock, and a dependencies.services entry.",
        "The update is validated and written atomically; unknown fields are preserved."
    ],
    footer = [
        "Example:",
        "  ralraro config update add-dependency --name=orders \\",
        "    --specification=specifications/orders.yaml --base-url=http://orders:8081",
        "",
        "  ralraro config update add-dependency --name=events --specification=events.yaml --server=localhost:9092 --protocol=kafka --server-type=in-memory"
    ]
)
class AddDependencyCommand(
    private val editorFactory: (File) -> RalraroConfigEditor = ::RalraroConfigEditor
) : Callable<Int> {
    /**
     * Picocli injects this spec before call runs; it feeds execute and supplies the output writer
     * used at the end.
     */
    @Spec private lateinit var commandSpec: CommandSpec

    @Option(
        names = ["--config"],
        description = ["Configuration to update. Default: \${DEFAULT-VALUE}."],
        paramLabel = "< file>",
        defaultValue = "ralraro.yaml"
    )
    /**
     * When --config is omitted, ralraro.yaml is resolved against the process working directory.
     */
    private lateinit var config: File

    @Option(names = ["--name"], required = true, description = ["Stable dependency service name."], paramLabel = "<name>")
    private lateinit var name: String

    @Option(
        names = ["--specification"],
        required = true,
        description = ["Readable local OpenAPI or AsyncAPI specification."],
        paramLabel = "< file>"
    )
    private lateinit var specification: File

    @Option(
        names = ["--base-url"],
        description = ["Optional OpenAPI base URL. AsyncAPI does not support this option."],
        paramLabel = "<url>"
    )
    private var baseUrl: String? = null

    @Option(names = ["--server"], description = ["Kafka server address override."], paramLabel = "<host:port>")
    private var server: String? = null

    @Option(
        names = ["--protocol"],
        description = ["Kafka protocol override; required with --server and --server-type for serverless AsyncAPI."],
        paramLabel = "<kafka>"
    )
    private var serverProtocol: String? = null

    @Option(
        names = ["--server-type"],
        description = ["Kafka broker type. Required for serverless AsyncAPI; otherwise defaults to in-memory."],
        paramLabel = "<in-memory|external>"
    )
    private var serverType: String? = null

    override fun call(): Int = execute(commandSpec) {
        val dependencyName = requireDependencyName(name)
        // Resolving first means relative paths and ".." segments are stored in their resolved
        // form. The isFile check also rejects directories and missing paths.
        val canonicalFile = specification.canonicalFile
        require(canonicalFile.isFile) { "${specification.path} is not a readable specification file." }
        val protocol = SpecificationProtocol.from(canonicalFile)
        // A null baseUrl skips both checks and stays null; a given URL passes through unchanged
        // once it is accepted.
        val dependencyBaseUrl = baseUrl?.also { url ->
            require(protocol.supportsBaseUrl) {
                "$url is not valid for ${canonicalFile.path} because ${protocol.displayName} does not support baseUrl."
            }
            validateDependencyBaseUrl(url)
        }
        val editor = editorFactory(config)
        editor.addDependency(
            DependencyInput(
                name = dependencyName,
                specification = canonicalFile,
                baseUrl = dependencyBaseUrl,
                protocol = protocol,
                serverOverrides = DependencyServerOverrides(
                    server = server,
                    protocol = serverProtocol,
                    serverType = serverType
                ).validatedFor(protocol)
            )
        )
        // The resolved path is printed rather than the raw --config argument, so "ralraro.yaml"
        // appears as an absolute path.
        commandSpec.commandLine().out.println(config.canonicalPath)
    }
}
