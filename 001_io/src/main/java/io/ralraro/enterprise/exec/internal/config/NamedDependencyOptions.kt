/*
 * Picocli fills these fields from the command line to describe one named dependency: a required
 * name and specification file, plus an optional OpenAPI base URL and optional Kafka server
 * settings. The required fields are lateinit, so picocli must bind them before they are read. The
 * optional fields stay null when their flag is absent.
 */
package io.ralraro.enterprise.exec.internal.config

import java.io.File

import picocli.CommandLine

internal class NamedDependencyOptions {
    /**
     * Picocli stores the value as given, and this class runs no character check on it.
     */
    @CommandLine.Option(names = ["--dependency-name"], description = ["Stable component and service name. Use letters, digits, '_' or '-', starting with a letter."], paramLabel = "<name>", required = true)
    lateinit var name: String

    @CommandLine.Option(names = ["--dependency-specification"], description = ["Readable local OpenAPI or AsyncAPI specification for this named dependency."], paramLabel = "< file>", required = true)
    lateinit var specification: File

    @CommandLine.Option(names = ["--dependency-base-url"], description = ["Optional OpenAPI base URL for this named dependency."], paramLabel = "<url>")
    var baseUrl: String? = null

    @CommandLine.Option(names = ["--dependency-server"], description = ["Kafka server address for this named dependency. Keep each named group contiguous."], paramLabel = "<host:port>")
    var server: String? = null

    @CommandLine.Option(names = ["--dependency-protocol"], description = ["Kafka protocol override; required with --dependency-server and --dependency-server-type for serverless AsyncAPI."], paramLabel = "<kafka>")
    var serverProtocol: String? = null

    /**
     * Null when omitted.
     */
    @CommandLine.Option(names = ["--dependency-server-type"], description = ["Kafka broker type. Required for serverless AsyncAPI; otherwise defaults to in-memory."], paramLabel = "<in-memory|external>")
    var serverType: String? = null
}
