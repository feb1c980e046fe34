/*
 * Holds the command-line options shared by example subcommands. FixCommand mixes them in through
 * picocli's Mixin, so picocli fills these fields before call runs.
 */
package io.ralraro.openapi.commands2

import picocli.CommandLine
import java.io.File

class ExampleOptions {
    /**
     * Required, so picocli rejects a command line without it before call runs, which is what makes
     * lateinit usable here.
     */
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Specification file path"])
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        required = false,
        description = ["Examples directory Path, defaults to <spec-file-name>_examples"],
    )
    /**
     * Both --examples-dir and --examples set this. When it is null, the directories come from the
     * Ralraro config.
     */
    var examplesDir: File? = null

    /**
     * When set, FixCommand copies its path into the RALRARO_STUB_DICTIONARY system property.
     */
    @CommandLine.Option(names = ["--dictionary"], required = false, description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"])
    var dictionary: File? = null

    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient: Boolean = false

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var debug: Boolean = false
}
