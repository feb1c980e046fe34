/*
 * This picocli command checks whether a new gRPC spec still serves the contract of the old spec.
 * It starts a stub from the new spec on a random free port. It builds a descriptor set from the
 * old spec and runs that spec's positive scenarios as contract tests against the stub. It then
 * stops the stub and ends the process with status 0 when every test passed, or reports status 1
 * otherwise. onShutdown stops the stub and deletes the pb files named after both specs, ignoring
 * any failures.
 */
package io.ralraro.grpc.proto.commands.backwardcompat

import application.findRandomFreePort
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.grpc.HOST
import io.ralraro.grpc.PORT
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.junit.RalraroGrpcContractTestInternal
import io.ralraro.grpc.descriptor.generateDescriptorSet
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.support.appendImportPath
import io.ralraro.grpc.support.logWarning
import io.ralraro.grpc.support.toFileFromPath
import io.ralraro.grpc.stub.GrpcStub
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import picocli.CommandLine

@CommandLine.Command(
    name = "backwardCompatibilityCheck",
    mixinStandardHelpOptions = true,
    description = ["Check backward compatibility of a grpc specification"]
)
class BackwardCompatibilityCheck : GrpcTemplateCommand, Callable<Any> {

    @CommandLine.Option(
        names = ["--new-spec"], description = ["New specification file path"], required = true
    )
    lateinit var newSpec: String

    @CommandLine.Option(
        names = ["--old-spec"], description = ["Old specification file path"], required = true
    )
    lateinit var oldSpec: String

    @CommandLine.Option(names = ["--import-path"], description = ["File path of imported protos"])
    var importPath: String = ""

    private lateinit var grpcStub: GrpcStub
    /**
     * Holds the number of positive scenarios run by allChangesCompatible and is printed in the
     * verdict; it stays 0 if run never reaches the checks.
     */
    private var checksRun = 0

    init {
        this.setup()
    }

    override fun call(): Any {
        run()
        return Unit
    }

    fun run() {
        val port: Int = findRandomFreePort()
        System.setProperty(PORT, port.toString())
        System.setProperty(HOST, "0.0.0.0")
        appendImportPath(importPath)

        // The stub is built only from the new spec, so the old spec's tests probe what the new
        // version actually serves.
        val grpcStubInternal = GrpcStub.createGrpcStub(port, listOf(newSpec))
        grpcStubInternal.start()

        grpcStub = grpcStubInternal
        val compatibilityResult = allChangesCompatible()
        // The stub is stopped before printVerdict because the pass branch of printVerdict calls
        // exitProcess.
        grpcStub.stop()

        printVerdict(compatibilityResult)
    }

    override fun onShutdown() {
        // Each cleanup step is wrapped separately, so a grpcStub that was never initialized, as on
        // a shutdown before run, does not stop the pb files from being deleted.
        runCatching {
            grpcStub.stop()
        }
        runCatching {
            File(pbFileName(oldSpec)).delete()
            File(pbFileName(newSpec)).delete()
        }
    }

    // Runs the old spec's scenarios as contract tests against the stub started from the new spec.
    private fun allChangesCompatible(): Boolean {
        val pbFile = pbFileName(oldSpec)
        val descriptorSetPath = oldSpec.toFileFromPath().path
        generateDescriptorSet(descriptorSetPath, pbFile)

        val ralraRoGrpcScenarios =
            ProtoSpec.loadFromDescriptor(oldSpec.toFileFromPath(), pbFile).toContract()
                .scenarios

        val results =
            ralraRoGrpcScenarios.flatMap(GrpcScenario::positiveScenarios).withIndex().map { (i, s) ->
                    RalraroGrpcContractTestInternal().runTest(s, i)
                }.map { it.result }

        checksRun = results.size

        // all returns true on an empty list, so an old spec with no positive scenarios passes with
        // Checks Run: 0.
        return results.all { it.isSuccess() }
    }

    private fun printVerdict(allChangesCompatibleResult: Boolean) {
        logger.log("\n\n")
        logWarning("Checks Run: $checksRun")
        if (allChangesCompatibleResult) {
            logWarning("Verdict: PASS, all changes were backward compatible\n")
            logger.log("-".repeat(63))
            logger.log("Process exited with status code 0")
            exitProcess(0)
        } else {
            logWarning("Verdict: FAIL, backward incompatible changes were found")
            logger.log("-".repeat(67))
            exitWithMessage("Process exited with status code 1")
        }
    }

    /**
     * Keeps only the base name, resolved against the working directory, so specs/orders.proto and
     * other/orders.proto both map to orders.pb.
     */
    private fun pbFileName(fileName: String) = File(fileName).nameWithoutExtension + ".pb"
}
