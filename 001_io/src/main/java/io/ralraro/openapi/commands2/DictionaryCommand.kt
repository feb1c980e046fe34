/*
 * Builds a dictionary file from an OpenAPI specification and its external examples, either as a
 * picocli `dictionary` subcommand or through the companion's `generate` called directly. The
 * command's options are passed to the companion, which loads an optional base dictionary, hands it
 * with the parsed feature to `DictionaryBuilder`, and writes the result. The base dictionary found
 * here also decides the output format when neither `--out` nor `--format` gives one. Picocli fills
 * the option fields before `call`, so `generate` must only run after parsing.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.features.engine.examples.tools.dictionary.DictionaryBuilder
import io.ralraro.openapi.features.toYaml
import java.io.File
import java.util.concurrent.Callable
import picocli.CommandLine.Command
import picocli.CommandLine.ITypeConverter
import picocli.CommandLine.Option

@Command(
    name = "dictionary",
    mixinStandardHelpOptions = true,
    description = ["Generate Dictionary from external example files"]
)
class DictionaryCommand : Callable<Unit> {
    @Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @Option(
        names = ["--examples-dir"],
        required = false,
        description = ["Examples directory path, defaults to directories resolved via ralraroConfig"]
    )
    /**
     * Null means the builder gets no directory and resolves example locations itself via the
     * config.
     */
    private var examplesDir: File? = null

    @Option(names = ["--base"], required = false, description = ["Base dictionary"])
    private var baseFile: File? = null

    @Option(
        names = ["--out", "-o"],
        required = false,
        description = ["Output file path, defaults to <spec-file-name>_dictionary.yaml"]
    )
    private var outputFile: File? = null

    @Option(
        names = ["--lenient"],
        required = false,
        description = ["Parse the OpenAPI Specification with leniency"]
    )
    var lenient = false

    @Option(
        names = ["--format"],
        description = ["Dictionary format, Options: yml, yaml, json, Default: yaml"],
        converter = [DictionaryFormatConverter::class]
    )
    var format: DictionaryFormat? = null

    /**
     * Lazy so the config is read only when `generate` runs, not when picocli builds the command.
     */
    private val configLazy: RalraroConfig by lazy { loadRalraroConfigIfAvailableElseDefault() }

    fun generate() {
        DictionaryGenerator.generate(
            specFile = specFile,
            config = configLazy,
            lenient = lenient,
            examplesDir = examplesDir,
            baseFile = baseFile,
            outputFile = outputFile,
            format = format
        )
    }

    override fun call() {
        generate()
    }

    companion object DictionaryGenerator {
        /**
         * Takes the config as a parameter, so callers outside the CLI can pass their own, and
         * returns the file it wrote.
         */
        fun generate(
            specFile: File,
            config: RalraroConfig,
            lenient: Boolean = false,
            examplesDir: File? = null,
            baseFile: File? = null,
            outputFile: File? = null,
            format: DictionaryFormat? = null
        ): File {
            val module = ExampleModule(config)
            // A lookup beside the spec file fills in for a missing `--base`; the chosen file both
            // seeds the builder and, later, can set the output extension.
            val fallbackBase = baseFile ?: findDefaultDictionary(specFile)
            val dictionaryBuilder = DictionaryBuilder(
                injectedDictionary = readBaseDictionary(fallbackBase),
                exampleModule = module
            )
            val feature = parseContractFileToFeature(
                specFile,
                lenientMode = lenient
            )
            val generated = dictionaryBuilder.build(
                feature,
                examplesDir,
                specFile
            )

            // An empty result is only reported; the dictionary file is still written, containing
            // an empty object.
            if (generated.isEmpty()) {
                consoleLog("No new values created in dictionary")
            }

            return writeDictionary(
                specFile = specFile,
                dictionary = JSONObjectValue(generated),
                outputFile = outputFile,
                format = format,
                baseFile = fallbackBase
            )
        }

        /**
         * Returns the top-level object's entries; a missing base gives an empty map.
         */
        private fun readBaseDictionary(file: File?): Map<String, Value> {
            if (file == null) {
                return emptyMap()
            }
            // Any failure, whether a parse error or a top-level value that is not an object, is
            // rethrown as a ContractException carrying the message and the file's canonical path.
            return runCatching {
                logger.log("Reading base dictionary file from $file...")
                when (val parsedValue = readValue(file)) {
                    is JSONObjectValue -> parsedValue.jsonObject
                    else ->  throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${parsedValue::class.simpleName}")
                }
            }.getOrElse {
                throw ContractException("Failed to read base dictionary file:\n${it.message}", file.canonicalPath)
            }

        }

        /**
         * For spec `orders.yaml` it checks `orders_dictionary.yml`, then `.yaml`, then `.json` in
         * the same directory and returns the first that exists, or null.
         */
        private fun findDefaultDictionary(specFile: File): File? {
            return sequenceOf("_dictionary.yml", "_dictionary.yaml", "_dictionary.json")
                .map { specFile.canonicalFile.resolveSibling("${specFile.nameWithoutExtension}$it") }
                .firstOrNull { it.exists() }
        }

        private fun writeDictionary(
            specFile: File,
            dictionary: JSONObjectValue,
            outputFile: File?,
            format: DictionaryFormat?,
            baseFile: File?,
        ): File {
            // An output path without an extension counts as none, so it falls through to the next
            // source.
            val outputExtension = outputFile?.extension?.takeIf { it.isNotEmpty() }
            val formatExtension = format?.extension
            // With `-o out.json --format yaml` this logs the conflict and the file is written as
            // JSON.
            if (outputExtension != null && formatExtension != null && outputExtension != formatExtension) {
                logger.log("Conflicting file extensions: $outputExtension and $formatExtension, using $outputExtension")
            }

            // Output file extension wins, then --format, then the base dictionary's extension
            val outputDictionaryExtension = outputExtension ?: formatExtension ?: baseFile?.extension ?: "yaml"
            // Matching ignores case against enum names, so a base or output extension such as
            // `txt` throws IllegalArgumentException here, before anything is written.
            val dictionaryFormat = DictionaryFormatConverter().parse(outputDictionaryExtension)

            // Without `--out`, a spec `orders.yaml` with base `orders_dictionary.yml` and no
            // format yields `orders_dictionary.yml` in the spec's directory.
            val dictionaryFile = outputFile ?: File(
                specFile.parentFile,
                "${specFile.nameWithoutExtension}_dictionary.${dictionaryFormat.extension}"
            )

            logger.log("Writing dictionary file to ${dictionaryFile.canonicalPath}...")

            // YAML and YML produce identical content; they differ only in the file extension.
            val dictionaryContent = when (dictionaryFormat) {
                DictionaryFormat.JSON -> dictionary.toStringLiteral()
                DictionaryFormat.YAML, DictionaryFormat.YML -> toYaml(dictionary)
            }

            dictionaryFile.writeText(dictionaryContent)
            logger.log("Dictionary file written to ${dictionaryFile.canonicalPath}")
            return dictionaryFile
        }
    }

    enum class DictionaryFormat(val extension: String) {
        YML("yml"),
        YAML("yaml"),
        JSON("json")
    }

    /**
     * Also used directly by `writeDictionary` to map file extensions to formats.
     */
    class DictionaryFormatConverter : ITypeConverter<DictionaryFormat> {
        fun parse(value: String): DictionaryFormat {
            return DictionaryFormat.entries.firstOrNull {
                it.name.equals(value, ignoreCase = true)
            } ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${DictionaryFormat.entries.joinToString(", ")}")
        }

        override fun convert(value: String): DictionaryFormat {
            return parse(value)
        }
    }
}
