/*
 * Holds the options of the generate subcommand, which GenerateCommand mixes in. The spec file can
 * come from --spec-file or from a hidden positional argument, and GenerateCommand rejects giving
 * both.
 */
package io.ralraro.openapi.commands2

import picocli.CommandLine
import picocli.CommandLine.Parameters
import java.io.File

class GenerateOptions {
    /**
     * Hidden from --help. The default comes from the RALRARO_FILTER_NAME environment variable.
     */
    @CommandLine.Option(names = ["--filter-name"], description = ["Use only APIs with this value in their name"], hidden = true, defaultValue = "\${env:RALRARO_FILTER_NAME}")
    var filterName: String = ""

    /**
     * Hidden from --help. The default comes from the RALRARO_FILTER_NOT_NAME environment
     * variable.
     */
    @CommandLine.Option(names = ["--filter-not-name"], description = ["Use only APIs which do not have this value in their name"], hidden = true, defaultValue = "\${env:RALRARO_FILTER_NOT_NAME}")
    var filterNotName: String = ""

    @CommandLine.Option(names = ["--extensive"], description = ["Generate all examples (by default, generates one example per 2xx API)"], defaultValue = "false")
    var extensive: Boolean = false

    /**
     * Optional positional at index 0 with arity 0..1, so generate also accepts the spec path
     * without --spec-file.
     */
    @Parameters(index = "0", description = ["Specification file path"], arity = "0..1", hidden = true)
    var positionalSpecFile: File? = null

    @CommandLine.Option(names = ["--spec-file"], required = false, description = ["Specification file path"])
    var specFile: File? = null

    /**
     * Passed to RalraroOpenAPICommand.configureLogger after the spec file has been resolved.
     */
    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false

    /**
     * When set, GenerateCommand copies its path into the RALRARO_STUB_DICTIONARY system property
     * before generating.
     */
    @CommandLine.Option(names = ["--dictionary"], description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"])
    var dictionary: File? = null

    @CommandLine.Option(
        names = ["--filter"],
        required = false,
        description = [
            """
Filter tests matching the specified filtering criteria

You can filter tests based on the following keys:
- `METHOD`: HTTP methods (e.g., GET, POST)
- `PATH`: Request paths (e.g., /users, /product)
- `STATUS`: HTTP response status codes (e.g., 200, 400)
- `HEADERS`: Request headers (e.g., Accept, X-Request-ID)
- `QUERY-PARAM`: Query parameters (e.g., status, productId)
- `EXAMPLE-NAME`: Example name (e.g., create-product, active-status)

To specify multiple values for the same filter, separate them with commas. 
For example, to filter by HTTP methods: 
--filter="METHOD='GET,POST'"
           """,
        ],
    )
    /**
     * A free-form expression such as METHOD='GET,POST', which GenerateCommand hands unparsed to
     * ScenarioFilter along with filterName and filterNotName; it is empty by default.
     */
    var filter: String = ""

    /**
     * Forwarded to the generator as onlyMandatoryKeysInPayload.
     */
    @CommandLine.Option(names = ["--allow-only-mandatory-keys-in-payload"], required = false, description = ["Generate examples with only mandatory keys in the json request and response payloads"])
    var mandatoryKeysOnly: Boolean = false

    /**
     * Passed to ExampleGenerator as its lenient argument.
     */
    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient: Boolean = false
}
