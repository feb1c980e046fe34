// Stand-in for the missing shared library: application.validate.ValidateCommandOptions (written from its callers).
package application.validate

import picocli.CommandLine.Option
import java.io.File

/** Options of the validate commands; used as a picocli mixin and filled directly by programs. */
class ValidateCommandOptions {
    @Option(names = ["--spec-file", "--file"], description = ["Specification file to validate, with its examples"])
    var file: File? = null

    @Option(names = ["--spec-dir", "--dir", "--directory"], description = ["Directory of specifications to validate, with their examples"])
    var directory: File? = null

    @Option(names = ["--debug"], description = ["Write debug logs"])
    var debug: Boolean? = null
}
