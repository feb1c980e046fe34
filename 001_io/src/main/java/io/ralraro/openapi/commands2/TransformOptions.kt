/*
 * Holds the option fields for the `transform` subcommand, mixed into `TransformCommand`, which
 * reads them after picocli fills them.
 */
package io.ralraro.openapi.commands2

import java.io.File
import picocli.CommandLine.Option

class TransformOptions {
    @Option(names = ["--spec-file", "--contract-file"], required = true, description = ["Specification file path", "Contract file path"])
    lateinit var specFile: File

    @Option(names = ["--overlay-file"], required = false, description = ["Overlay file path, defaults to <spec-file-name>_overlay.yaml"])
    var overlayFile: File? = null
        /**
         * Picocli sets the field reflectively; other code can only read it.
         */
        private set

    @Option(names = ["--examples-dir"], required = true, description = ["Examples directory Path, defaults to <spec-file-name>_examples"])
    lateinit var examplesDir: File

    /**
     * Either flag name sets this; it is the only switch that makes the command run a
     * transformation.
     */
    @Option(names = ["--allow-only-mandatory-keys-in-payload", "--only-mandatory-keys-in-payload"], required = false, description = ["Transform existing examples so that they contain only mandatory keys in payload"])
    var onlyMandatoryKeys: Boolean = false

    @Option(names = ["--debug"], description = ["Debug Logs"])
    var debug: Boolean = false

    @Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient: Boolean = false
}
