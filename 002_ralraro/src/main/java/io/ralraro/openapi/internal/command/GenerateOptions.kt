/*
 * Holds the picocli options that GenerateCommand reads in call. The spec path can come from
 * --spec-file or from the hidden positional argument, and GenerateCommand rejects the case where
 * both or neither are given.
 */
package io.ralraro.openapi.internal.command

import picocli.CommandLine
import java.io.File

class GenerateOptions {
    /**
     * Hidden option whose default is read from the RALRARO_FILTER_NAME environment variable. The
     * value goes into ScenarioFilter along with filterNotName and filter.
     */
    @CommandLine.Option(
        names = ["--filter-name"],
        description = ["Use only APIs with this value in their name"],
        hidden = true,
        defaultValue = "\${env:RALRARO_FILTER_NAME}"
    )
    var filterName: String = ""

    /**
     * Follows the same pattern as --filter-name, taking its default from RALRARO_FILTER_NOT_NAME.
     */
    @CommandLine.Option(
        names = ["--filter-not-name"],
        description = ["Use only APIs which do not have this value in their name"],
        hidden = true,
        defaultValue = "\${env:RALRARO_FILTER_NOT_NAME}"
    )
    var filterNotName: String = ""

    @CommandLine.Option(
        names = ["--extensive"],
        description = ["Generate all examples (by default, generates one example per 2xx API)"],
        defaultValue = "false"
    )
    var extensive: Boolean = false

    /**
     * Optional because of arity 0..1, so generate can run with only --spec-file.
     */
    @CommandLine.Parameters(
        index = "0",
        arity = "0..1",
        hidden = true,
        description = ["Specification file path"]
    )
    var positionalSpecFile: File? = null

    @CommandLine.Option(
        names = ["--spec-file"],
        description = ["Specification file path"],
        required = false
    )
    var specFile: File? = null

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false

    @CommandLine.Option(
        names = ["--dictionary"],
        description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"]
    )
    /**
     * GenerateCommand publishes this path as the RALRARO_STUB_DICTIONARY system property.
     */
    var dictionaryFile: File? = null

    /**
     * Passed unchanged as the third ScenarioFilter argument. Per its description,
     * --filter="METHOD='GET,POST'" matches either GET or POST.
     */
    @CommandLine.Option(
        names = ["--filter"],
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
           """
        ],
        required = false
    )
    var filter: String = ""

    /**
     * Forwarded to ExampleGenerator.generate as onlyMandatoryProperties.
     */
    @CommandLine.Option(
        names = ["--allow-only-mandatory-keys-in-payload"],
        description = ["Generate examples with only mandatory keys in the json request and response payloads"],
        required = false
    )
    var allowOnlyMandatoryKeysInPayload: Boolean = false

}
