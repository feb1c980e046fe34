/*
 * Runs contract tests from a config file and returns 0 or 1 as a process exit code. It resolves
 * the config path, starts a contract stub and Kafka mock servers, then runs the
 * RalraroJUnitSupport class through the JUnit Platform launcher. The test result and the Kafka
 * mock result are combined into that one exit code. The finally block closes whatever was started
 * if any step throws.
 */
package io.ralraro.studio.internal.runner

import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.stub.API
import io.ralraro.stub.ContractStub
import io.ralraro.studio.internal.runner.kafka.mock.KafkaMockServers
import io.ralraro.studio.internal.results.TestOutcomeCounter
import io.ralraro.test.ContractTestSettings
import io.ralraro.test.RalraroJUnitSupport
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.Launcher
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import java.io.File

class ContractTestRunner(private val configFileName: String, private val hostName: String) {

    private val workingDir = File(System.getProperty("user.dir")).canonicalFile
    /**
     * A relative path resolves against the process working directory, so "ralraro.yaml" run from
     * /work becomes the canonical /work/ralraro.yaml.
     */
    private val configFile: File =
        File(configFileName).let { f -> if (f.isAbsolute) f else workingDir.resolve(configFileName).canonicalFile }

    fun execute(): Int {
        if (!configFile.exists()) {
            logger.log(exceptionCauseMessage(IllegalStateException("ralraro config not found at: ${configFile.path}")))
            return 1
        }

        var stub: ContractStub? = null
        var kafkaMocks: KafkaMockServers? = null
        // Any throwable from starting the stub or mocks, or from running the suite, reaches the
        // catch and yields 1.
        try {
            stub = API.createStub(timeoutMillis = 2000L, configFilePath = configFileName)
            kafkaMocks = KafkaMockServers.start(configFile, hostName, workingDir)

            val testExitCode = runJUnitSuite()

            // The mocks are closed before exitCode and errors are read, and any failure from close
            // is ignored.
            runCatching { kafkaMocks.close() }
            val kafkaExitCode = kafkaMocks.exitCode()
            if (kafkaExitCode != 0) {
                logger.log("Kafka mock errors detected:")
                kafkaMocks.errors().forEach(logger::log)
            }
            // Already closed above; keep the finally block from closing it again
            kafkaMocks = null
            // A nonzero code from either side gives 1, so all tests passing with one Kafka mock
            // error still returns 1.
            return if (testExitCode == 0 && kafkaExitCode == 0) 0 else 1

        } catch (e: Throwable) {
            logger.log(exceptionCauseMessage(e))
            return 1
        } finally {
            // Each close is wrapped on its own, so a failing stub close does not skip closing the
            // mocks.
            runCatching { stub?.close() }
            runCatching { kafkaMocks?.close() }
        }
    }

    private fun runJUnitSuite(): Int {
        logger.log("Running contract tests using config: ${configFile.path}")

        val launcher: Launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java))
            .build()

        // The reports directory resolves against the JVM working directory, not against the config
        // file's location.
        val settings = ContractTestSettings(
            null,
            null,
            "",
            configFile.path,
            null,
            File("build/reports/ralraro").canonicalPath,
            emptyList(),
            null,
        )
        // Must be set before launcher.execute, since JUnit creates RalraroJUnitSupport itself.
        RalraroJUnitSupport.settingsStaging.set(settings)

        // The counter receives the launcher's execution events and turns them into the exit code
        // returned below.
        val outcomes = TestOutcomeCounter()
        launcher.registerTestExecutionListeners(outcomes)

        launcher.execute(request)

        return outcomes.getExitCode()
    }
}
