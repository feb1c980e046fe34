/*
 * Runs the Kafka contract test suite from the command line. Picocli fills the option fields, then
 * call() hands off to runContractTests, which configures logging, copies the options into JVM
 * system properties, logs some of them and launches ContractTestSuite through the JUnit Platform
 * launcher. The properties must be set before the launcher discovers and executes the suite,
 * because they are the only way the options reach it. A ContractTestListener is registered before
 * execution, and its report is printed afterwards.
 */
package io.ralraro.kafka.cli

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.kafka.application.RalraroKafkaCommand
import io.ralraro.license.core.cli.Category

import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess

import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

import picocli.CommandLine

@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Runs contract test"])
@Category(KafkaConstants.PROTOCOL_NAME)
class ContractTestCommand : Callable<Unit> {
    /**
     * Repeatable option: each --broker occurrence adds one entry, so the list holds at least one
     * address once parsing succeeds.
     */
    @CommandLine.Option(
        names = ["--broker"],
        required = true,
        description = [
            """Address of available broker to connect to for contract testing. 
            |Multiple brokers can be provided using this argument multiple times"""
        ]
    )
    lateinit var brokers: List<String>

    @CommandLine.Option(
        names = ["--verbose", "-v"],
        description = ["Enable verbose logging"],
        defaultValue = "false"
    )
    var verbose: Boolean = false

    @CommandLine.Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    @CommandLine.Option(names = ["--schema-registry-kind"], required = false, description = ["Kind of schema registry being used. Valid values: \${COMPLETION-CANDIDATES}"])
    var schemaRegistryKind: SchemaRegistryKind? = null

    @CommandLine.Option(names = ["--schema-registry-url"], required = false, description = ["Schema registry url"])
    var schemaRegistryUrl: String? = null

    @CommandLine.Option(names = ["--schema-registry-username"], required = false, description = ["Schema registry username"])
    var schemaRegistryUsername: String? = null

    @CommandLine.Option(names = ["--schema-registry-password"], required = false, description = ["Schema registry password"])
    var schemaRegistryPassword: String? = null

    @CommandLine.Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    @CommandLine.Option(names = ["--license-server-url"], required = false, hidden = true, description = ["License server url"], defaultValue = "https://insights.example")
    var licenseServerUrl: String = "https://insights.example"

    fun runContractTests() {
        // Logging is configured first so that the verbose setting applies to everything logged
        // below, including logConfiguration.
        RalraroKafkaCommand.configureLogger(verbose)

        val listener = ContractTestListener()

        try {
            // The test suite reads its configuration from these system properties
            System.setProperty("AVAILABLE_SERVERS", this.brokers.joinToString(","))
            System.setProperty("AVAILABLE_PROTOCOLS", "kafka")
            System.setProperty("LICENSE_SERVER_URL", this.licenseServerUrl)

            // Optional values are set only when given, so an absent option leaves any property
            // already set in this JVM untouched rather than clearing it.
            examplesDir?.let { System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", it) }
            // The overlay path is made absolute, resolved against the current working directory,
            // so the suite sees the same file however the path was typed.
            overlayFile?.let { System.setProperty("RALRARO_KAFKA_OVERLAY_FILE", it.absolutePath) }
            // The enum constant's name is stored as the property value.
            schemaRegistryKind?.let { System.setProperty("SCHEMA_REGISTRY_KIND", it.name) }
            schemaRegistryUrl?.let { System.setProperty("SCHEMA_REGISTRY_URL", it) }
            schemaRegistryUsername?.let { System.setProperty("SCHEMA_REGISTRY_USERNAME", it) }
            schemaRegistryPassword?.let { System.setProperty("SCHEMA_REGISTRY_PASSWORD", it) }

            logConfiguration()

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass(ContractTestSuite::class.java)).build()
            launcher.discover(request)
            launcher.registerTestExecutionListeners(listener)
            // Test failures are reported to the listener rather than thrown, so the catch below
            // only sees errors from setup, discovery or the launcher itself.
            launcher.execute(request)

        } catch (e: Throwable) {
            e.printStackTrace()
            // exitProcess does not return, so after a caught error the report in the finally block
            // is not reached and the exit status is 1.
            exitProcess(1)
        } finally {
            listener.report()
        }
    }

    /**
     * Reads the values back from system properties, so an option left unset prints as null; the
     * username and password are never logged.
     */
    private fun logConfiguration() {
        debugLogWithTag("AVAILABLE_SERVERS is set as ${System.getProperty("AVAILABLE_SERVERS")}", ExecutionMode.TEST)
        debugLogWithTag("EXAMPLES_DIR is set as ${System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")}", ExecutionMode.TEST)
        debugLogWithTag("SCHEMA_REGISTRY_KIND is set as ${System.getProperty("SCHEMA_REGISTRY_KIND")}", ExecutionMode.TEST)
        debugLogWithTag("SCHEMA_REGISTRY_URL is set as ${System.getProperty("SCHEMA_REGISTRY_URL")}", ExecutionMode.TEST)
    }

    override fun call() {
        runContractTests()
    }
}
