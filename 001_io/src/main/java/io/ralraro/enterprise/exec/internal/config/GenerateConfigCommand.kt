/*
 * Picocli command that turns command-line options into a validated Ralraro YAML configuration
 * file. generate checks the system-under-test OpenAPI file, its URL and the output path. It then
 * parses plain --dependency entries and named groups into DependencyInput values and rejects
 * duplicate or reserved names and port 9999, after which RalraroConfigGenerator builds the YAML.
 * The YAML is validated while CONFIG_FILE_PATH briefly points at a temporary copy, under a
 * process-wide lock. It is then written through a temporary file and an atomic move, and the
 * canonical output path is printed; any failure becomes an error message and exit code 1.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.Model
import picocli.CommandLine.Option
import picocli.CommandLine.Spec
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Callable

@Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = [
        "Generate and validate a Ralraro version 3 configuration.",
        "",
        "--system-under-test and --system-under-test-url configure systemUnderTest.",
        "Repeated --dependency options configure dependencies.",
        "For stable service names, repeat contiguous groups starting with --dependency-name and --dependency-specification.",
        "",
        "A dependency accepts <specification> or <specification>=<base-url>.",
        "OpenAPI dependencies without a base URL use --dependency-host and --dependency-port.",
        "AsyncAPI dependencies use their declared Kafka server unless named-group overrides are supplied.",
        "",
        "The generated configuration enables all schema resiliency tests.",
        "HTML and CTRF reports are written to ./build/reports/ralraro.",
    ],
    footer = [
        "Examples:",
        "  ralraro config generate \\",
        "    --system-under-test=specifications/api.yaml \\",
        "    --system-under-test-url=http://localhost:8080",
        "",
        "  ralraro config generate \\",
        "    --system-under-test=specifications/provider.yaml \\",
        "    --system-under-test-url=http://localhost:8080 \\",
        "    --dependency-host=localhost --dependency-port=8090 \\",
        "    --dependency=specifications/orders.yaml \\",
        "    --dependency=specifications/catalog.yaml=http://catalog:8081",
        "",
        "  ralraro config generate \\",
        "    --system-under-test=specifications/provider.yaml \\",
        "    --system-under-test-url=http://localhost:8080 \\",
        "    --dependency-name=orders \\",
        "    --dependency-specification=specifications/orders.yaml \\",
        "    --dependency-base-url=http://orders:8081",
        "",
        "  ralraro config generate --system-under-test=api.yaml --system-under-test-url=http://localhost:8080 --dependency-name=events --dependency-specification=events.yaml --dependency-server=localhost:9092 --dependency-protocol=kafka --dependency-server-type=in-memory",
    ],
)
/**
 * The validator and the beforeAtomicReplace hook have defaults but can be swapped by a caller. The
 * hook runs between writing the temporary file and moving it over the output, and the default hook
 * does nothing.
 */
class GenerateConfigCommand(
    private val validator: RalraroConfigValidator = RalraroConfigValidator(),
    private val beforeAtomicReplace: (File, File) -> Unit = { _, _ -> },
) : Callable<Int> {
    // Injected by picocli; used only for the command line's out and err writers.
    @Spec
    private lateinit var commandSpec: Model.CommandSpec

    @Option(
        names = ["--system-under-test"],
        required = true,
        description = ["Readable local OpenAPI file for the system under test. Required."],
        paramLabel = "<specification>",
    )
    // Required by picocli but nullable until parsing; generate re-checks it through requireFile,
    // which also returns its canonical form.
    private var systemUnderTest: File? = null

    @Option(
        names = ["--system-under-test-url"],
        required = true,
        description = ["Base URL for testing the system under test. Required with --system-under-test."],
        paramLabel = "<url>",
    )
    private var systemUnderTestUrl: String? = null

    @Option(
        names = ["--dependency"],
        description = [
            "Readable local OpenAPI or AsyncAPI file, optionally followed by an OpenAPI base URL.",
            "Repeat this option for every dependency.",
        ],
        paramLabel = "<specification>[=<base-url>]",
    )
    // Each entry is <specification> or <specification>=<base-url>; its position in this list sets
    // the number in its derived name.
    private var dependencies: List<String> = emptyList()

    // Each repeated group becomes one named dependency, and these are appended after the
    // --dependency entries.
    @ArgGroup(exclusive = false, multiplicity = "0..*", heading = "Named dependencies (repeat this group):%n")
    private var namedDependencies: MutableList<NamedDependencyOptions> = ArrayList()

    @Option(
        names = ["--dependency-host"],
        description = ["Optional host on which Ralraro exposes dependency mocks."],
        paramLabel = "<host>",
    )
    private var dependencyHost: String? = null

    @Option(
        names = ["--dependency-port"],
        description = ["Optional port on which Ralraro exposes dependency mocks."],
        paramLabel = "<port>",
    )
    // Checked against port 9999, passed unchanged to the generator and consulted for the
    // redundancy warning.
    private var dependencyPort: Int? = null

    @Option(
        names = ["-o", "--output"],
        description = ["File to create. Default: \${DEFAULT-VALUE} in the current directory."],
        paramLabel = "< file>",
        defaultValue = "ralraro.yaml",
    )
    // Initialized by picocli, which applies the default ralraro.yaml when the option is absent.
    private lateinit var output: File

    @Option(
        names = ["--overwrite", "--over-write"],
        description = ["Replace the output file if it already exists. --over-write is a compatibility alias."],
    )
    // Drives both the existence check in requireOutputCanBeWritten and the branch chosen in
    // writeAtomically.
    private var overWrite: Boolean = false

    // Exit code 0 on success. Any Throwable, not only IllegalArgumentException, is caught; its
    // message, or a generic one when the message is null, goes to stderr with exit code 1.
    override fun call(): Int {
        return try {
            generate()
            0
        } catch (exception: Throwable) {
            val message = exception.message ?: "Configuration generation failed."
            commandSpec.commandLine().err.println(message)
            1
        }
    }

    private fun generate() {
        val systemUnderTest = requireFile("--system-under-test", systemUnderTest)
        // Only the system under test is limited to OpenAPI; dependencies may use whatever protocol
        // SpecificationProtocol.from reports.
        if (SpecificationProtocol.from(systemUnderTest) != SpecificationProtocol.OPENAPI) {
            throw IllegalArgumentException("${systemUnderTest.path} is not valid as the system under test because config generate currently supports OpenAPI system-under-test specifications.")
        }
        val systemUnderTestUrl = requireValue("--system-under-test-url", systemUnderTestUrl)
        // A relative path such as the default ralraro.yaml resolves against the working
        // directory; the canonical form is also what gets printed at the end.
        val outputFile = output.absoluteFile.canonicalFile
        // Runs before any dependency parsing, so an existing output fails early. This step also
        // creates the parent directory that validate and writeAtomically later put their temporary
        // files into.
        requireOutputCanBeWritten(outputFile)

        // Plain entries come first and are numbered by their own index, so two plain --dependency
        // options yield names ending -1 and -2 however many named groups follow.
        val parsedDependencies = dependencies.mapIndexed(::parseCompatibilityDependency) +
            namedDependencies.map(::parseNamedDependency)
        // Uniqueness spans both dependency forms, so it is checked on the combined list rather
        // than inside each parser.
        validateDependencyNames(parsedDependencies)
        validateReservedPorts(parsedDependencies)

        val configDirectory = outputFile.parentFile
        val yaml = RalraroConfigGenerator(configDirectory).generate(
            ConfigGenerationInput(systemUnderTest, systemUnderTestUrl, parsedDependencies, dependencyHost, dependencyPort),
        )
        // Validation runs before anything is written, so an invalid configuration leaves the
        // output path untouched.
        validate(yaml, outputFile)

        writeAtomically(outputFile, yaml, beforeAtomicReplace)
        // The warning is printed only after a successful write and does not stop the output.
        if (shouldWarnAboutRedundantDependencyAddress(parsedDependencies)) {
            commandSpec.commandLine().out.println("WARNING: Dependency host and port are redundant because all provided dependencies that support baseUrl have a baseUrl.")
        }
        commandSpec.commandLine().out.println(outputFile.canonicalPath)
    }

    // Rejects null and anything that is not a regular file, such as a directory or a missing path.
    // The canonical result has relative segments resolved.
    private fun requireFile(option: String, value: File?): File {
        if (value == null) throw IllegalArgumentException("$option is required.")
        if (!value.isFile) throw IllegalArgumentException("${value.path} is not a readable specification file.")
        return value.canonicalFile
    }

    private fun requireValue(option: String, value: String?): String {
        // Blank strings such as spaces count as missing; isNullOrBlank lets the compiler treat
        // value as non-null on return.
        if (!value.isNullOrBlank()) return value
        throw IllegalArgumentException("$option is required.")
    }

    private fun requireOutputCanBeWritten(file: File) {
        // Without --overwrite an existing output is rejected here; writeAtomically repeats this
        // guard with createFile in case the file appears in between.
        if (file.exists() && !overWrite) {
            throw IllegalArgumentException("${file.canonicalPath} already exists. Use --overwrite to replace it.")
        }
        // A path with no parent skips directory creation. mkdirs failing for a directory that does
        // not exist is reported as an error.
        val parent = file.parentFile ?: return
        if (!parent.exists() && !parent.mkdirs()) {
            throw IllegalArgumentException("Could not create output directory ${parent.path}.")
        }
    }

    private fun parseCompatibilityDependency(index: Int, value: String): DependencyInput {
        val parts = value.split("=", limit = 2)
        val specification = requireFile("--dependency", File(parts.first()))
        val protocol = SpecificationProtocol.from(specification)
        // A trailing '=' followed by nothing, or only spaces, means no base URL.
        val baseUrl = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
        if (baseUrl != null) {
            // Protocol support is checked before URL syntax, so a protocol without baseUrl support
            // rejects any URL, even a well-formed one.
            if (!protocol.supportsBaseUrl) {
                throw IllegalArgumentException("$baseUrl is not valid for ${specification.path} because ${protocol.displayName} does not support baseUrl.")
            }
            validateUrl(baseUrl)
        }
        // Plain entries get a derived name and the default, empty server overrides.
        return DependencyInput(derivedDependencyName(specification, index), specification, baseUrl, protocol)
    }

    private fun parseNamedDependency(options: NamedDependencyOptions): DependencyInput {
        // The given name is trimmed and pattern-checked; this form never falls back to a derived
        // name.
        val name = requireDependencyName(options.name)
        val specification = requireFile("--dependency-specification", options.specification)
        val protocol = SpecificationProtocol.from(specification)
        val baseUrl = options.baseUrl?.takeIf { it.isNotBlank() }
        if (baseUrl != null) {
            if (!protocol.supportsBaseUrl) {
                throw IllegalArgumentException("$baseUrl is not valid for ${specification.path} because ${protocol.displayName} does not support baseUrl.")
            }
            validateUrl(baseUrl)
        }
        // Overrides are built from the group's options and rejected if any is set on a
        // non-AsyncAPI specification or fails its own check.
        val serverOverrides = DependencyServerOverrides(
            options.server,
            options.serverProtocol,
            options.serverType,
        ).validatedFor(protocol)
        return DependencyInput(name, specification, baseUrl, protocol, serverOverrides)
    }

    private fun validateDependencyNames(dependencies: List<DependencyInput>) {
        // Example: the names orders, events, orders, orders give the duplicate set {orders}, which
        // is reported once; sorting keeps the message order stable when there are several.
        val seen = LinkedHashSet<String>()
        val duplicateNames = dependencies.mapNotNull { dependency ->
            if (!seen.add(dependency.name)) dependency.name else null
        }.toSet()
        if (duplicateNames.isNotEmpty()) {
            throw IllegalArgumentException("Dependency names must be unique. Duplicate names: ${duplicateNames.sorted().joinToString()}")
        }
        // The reserved-name check is case-sensitive, so SystemUnderTest passes here.
        if (dependencies.any { it.name == "systemUnderTest" }) {
            throw IllegalArgumentException("systemUnderTest is reserved and cannot be used as a dependency name.")
        }
    }

    private fun validateReservedPorts(dependencies: List<DependencyInput>) {
        // dependencyPort is a nullable Int, and null never equals 9999, so an absent port passes.
        if (dependencyPort == RESERVED_PORT) reservedPort(dependencyPort.toString())
        dependencies.mapNotNull { it.baseUrl }.forEach { baseUrl ->
            if (URI(baseUrl).port == RESERVED_PORT) reservedPort(baseUrl)
        }
    }

    private fun validateUrl(value: String) {
        // A URISyntaxException from the constructor is reported with the same message as a missing
        // scheme or host.
        val uri = runCatching { URI(value) }.getOrElse {
            throw IllegalArgumentException("$value is not a valid base URL.")
        }
        if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) {
            throw IllegalArgumentException("$value is not a valid base URL.")
        }
    }

    // Returning Nothing lets callers use it as a statement that ends control flow.
    private fun reservedPort(value: String): Nothing {
        throw IllegalArgumentException("$value is not valid because 9999 is a reserved port. Please use another port.")
    }

    // Example: two OpenAPI dependencies that both have base URLs, plus --dependency-host and
    // --dependency-port, produce the warning. If either lacks a URL, or no dependency supports
    // baseUrl, nothing is printed.
    private fun shouldWarnAboutRedundantDependencyAddress(dependencies: List<DependencyInput>): Boolean {
        val baseUrlDependencies = dependencies.filter { it.protocol.supportsBaseUrl }
        return baseUrlDependencies.isNotEmpty() &&
            baseUrlDependencies.all { it.baseUrl != null } &&
            dependencyHost != null &&
            dependencyPort != null
    }

    private fun validate(yaml: String, outputFile: File) {
        // CONFIG_FILE_PATH is a process-wide system property. The lock is shared by all instances
        // so that concurrent validations cannot see each other's path.
        val validationResult = synchronized(validationLock) {
            // CONFIG_FILE_PATH temporarily points at a copy of the generated config while validating.
            val temporaryConfig = Files.createTempFile(outputFile.parentFile.toPath(), ".ralraro-validation-", ".yaml")
            val previousPath = System.getProperty("CONFIG_FILE_PATH")
            try {
                Files.writeString(temporaryConfig, yaml)
                System.setProperty("CONFIG_FILE_PATH", temporaryConfig.toString())
                // The validator receives the YAML text and the intended output path, although
                // nothing has been written there yet.
                validator.validate(yaml, outputFile.toPath(), ConfigSchemaOutputFormat.LIST)
            } finally {
                // Restoring the previous value, or clearing the property if there was none,
                // happens even when the validator throws.
                if (previousPath == null) System.clearProperty("CONFIG_FILE_PATH") else System.setProperty("CONFIG_FILE_PATH", previousPath)
                Files.deleteIfExists(temporaryConfig)
            }
        }
        if (validationResult is ConfigValidationResult.Invalid) {
            // Each entry's error text becomes one line, an empty line when the error is null; call
            // prints this message.
            throw IllegalArgumentException(validationResult.output.joinToString(System.lineSeparator()) { it.error.orEmpty() })
        }
    }

    private fun writeAtomically(outputFile: File, yaml: String, beforeReplace: (File, File) -> Unit) {
        // The temporary file sits in the output's own directory, because an atomic move needs
        // source and target on the same file store.
        val temporaryFile = Files.createTempFile(outputFile.parentFile.toPath(), ".ralraro-", ".yaml")
        try {
            Files.writeString(temporaryFile, yaml)
            val validatedFile = temporaryFile.toFile()
            // The hook receives the final path and the fully written temporary file before any
            // reservation or move.
            beforeReplace(outputFile, validatedFile)
            // Without --overwrite the output name is first reserved with createFile, which fails if
            // the output file appeared after the earlier existence check; the move then replaces
            // only that reserved empty file.
            val copyOptions = if (overWrite) {
                arrayOf(StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.createFile(outputFile.toPath())
                arrayOf(StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }
            try {
                // REPLACE_EXISTING lets the move replace either an existing output or the reserved
                // empty file.
                Files.move(temporaryFile, outputFile.toPath(), *copyOptions)
            } catch (exception: Throwable) {
                // On failure without --overwrite, the reserved empty file is removed before the
                // exception is rethrown; with --overwrite an existing output is left as it was.
                if (!overWrite) Files.deleteIfExists(outputFile.toPath())
                throw exception
            }
        } finally {
            // After a successful move the temporary path no longer exists and this call does
            // nothing; after a failure it removes the leftover file.
            Files.deleteIfExists(temporaryFile)
        }
    }

    private companion object {
        /**
         * Shared by every instance in the process to serialize the property swap in validate.
         */
        val validationLock = Any()
        val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory())
            .registerKotlinModule()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}

/**
 * Trims surrounding spaces before matching, so " orders " yields orders. An empty or digit-first
 * value fails with IllegalArgumentException from require; FilterTargetOptions uses the same check.
 */
fun requireDependencyName(value: String): String {
    val name = value.trim()
    require(name.matches(DEPENDENCY_NAME_PATTERN)) {
        "$value is not a valid dependency name. Use letters, digits, '_' or '-', starting with a letter."
    }
    return name
}

/**
 * Compared in validateReservedPorts; the error text in reservedPort spells the number out itself.
 */
private const val RESERVED_PORT = 9999

/**
 * A leading ASCII letter, followed by any ASCII letters, digits, '_' or '-'.
 */
private val DEPENDENCY_NAME_PATTERN = Regex("[A-Za-z][A-Za-z0-9_-]*")

/**
 * Example: orders.v2.yaml at index 0 has the stem orders.v2, which becomes orders-v2 and yields
 * orders-v2-1. 1-api.yaml at index 0 starts with a digit and yields dependency-1.
 */
internal fun derivedDependencyName(file: File, index: Int): String {
    // Without a dot the whole file name is kept. Each run of other characters collapses to one
    // '-', and dashes at either end are trimmed.
    val stem = file.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-')
    val base = stem.takeIf { it.isNotEmpty() && it.first().isLetter() } ?: "dependency"
    return requireDependencyName("$base-${index + 1}")
}
