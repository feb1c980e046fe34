/*
 * Groups the file options for commands that mix it in, such as FixCommand: a required spec file
 * plus optional examples directory and dictionary paths.
 */
package io.ralraro.openapi.internal.command

import picocli.CommandLine
import java.io.File

class FileOptions {
    @CommandLine.Option(names = ["--spec-file"], description = ["Specification file path"], required = true)
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--examples-dir", "--examples"],
        description = ["Examples directory Path, defaults to <spec-file-name>_examples"],
        required = false
    )
    /**
     * When null, FixCommand derives the directory from the spec file through
     * ExampleModule.defaultExternalExampleDirFrom.
     */
    var examplesDir: File? = null

    @CommandLine.Option(
        names = ["--dictionary"],
        description = ["Dictionary File Path, defaults to <spec-file-name>_dictionary.json"],
        required = false
    )
    var dictionaryFile: File? = null
}
