/*
 * Builds a ProtoSpec from a protobuf source file. Wire's ProtoParser parses the file, then
 * messages and enums are gathered from the file itself, from imported files found on the import
 * paths and from bundled well-known sources. They become MessagePatterns, which turn into services
 * of RpcContracts, and externalised examples are merged in. compileAndLoad and load first write a
 * descriptor set through ProtoDescriptors, then loadFromDescriptor reads the source text and
 * parseSpec does the parsing, so the descriptor must exist before the spec is used. The finished
 * spec can become a GrpcFeature of scenarios or a set of reporter operations.
 */
package io.ralraro.grpc.proto2

import com.squareup.wire.schema.Location
import com.squareup.wire.schema.internal.parser.EnumElement
import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.ProtoFileElement
import com.squareup.wire.schema.internal.parser.ProtoParser
import com.squareup.wire.schema.internal.parser.ServiceElement
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.strategiesFromFlags
import io.ralraro.grpc.application.ensureGrpcProtoResourcesAvailable
import io.ralraro.grpc.internal.imports.ImportResolver
import io.ralraro.grpc.internal.imports.WellKnownImports
import io.ralraro.grpc.command.config.GrpcConfig
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.example.ExternalisedExample
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.message.ExampleKind
import io.ralraro.grpc.message.MessagePattern
import io.ralraro.grpc.model.EnumType
import io.ralraro.grpc.internal.model.GrpcService
import io.ralraro.grpc.model.Message
import io.ralraro.grpc.model.RpcContract
import io.ralraro.grpc.internal.scenario.ScenarioBuilder
import io.ralraro.grpc.support.ConfigHelper
import io.ralraro.grpc.support.FileUtils
import io.ralraro.grpc.support.GrpcUtils
import io.ralraro.reporter.model.GrpcAPIOperation
import java.io.File
import java.nio.file.Files

/**
 * When built through loadFromDescriptor, specName holds the descriptor path string passed in and
 * specDir holds the proto source file, not a directory, and both are handed on to scenario
 * building unchanged.
 */
class ProtoSpec(
    val messages: List<MessagePattern>,
    val services: List<GrpcService>,
    val specName: String,
    val specDir: File,
    val config: RalraroConfig = ConfigHelper.loadConfig()
) {
    /** The proto source this spec was read from. */
    val specFile: File get() = specDir

    /** The compiled descriptor set of the spec. */
    val specPath: String get() = specName

    /**
     * Each service is expanded by ScenarioBuilder with the same spec name, source and config, and
     * the scenarios of all services are flattened into one list in service order.
     */
    fun toContract(): GrpcFeature {
        val scenarios = services.flatMap { ScenarioBuilder.buildScenarios(it, specName, specDir, config) }
        return GrpcFeature(this, scenarios)
    }

    /**
     * One operation per rpc contract, keyed by package, service and rpc name; toSet merges
     * duplicates, so an rpc carrying two request examples (two contracts with the same name) still
     * gives one operation.
     */
    fun toOperations(): Set<GrpcAPIOperation> =
        services.flatMap { service ->
            service.rpcs.map { rpc ->
                GrpcAPIOperation(service.packageName, service.serviceName, rpc.name)
            }
        }.toSet()

    companion object FACTORY  {
        fun compileAndLoad(
            file: File,
            config: RalraroConfig = ConfigHelper.loadConfig(),
            grpcConfig: GrpcConfig? = null,
        ): ProtoSpec {
            // The canonical path resolves relative paths and links, so the isFile check and the
            // descriptor name use the real file; a missing or directory path fails through require
            // with IllegalArgumentException.
            val canonicalFile = file.canonicalFile
            require(canonicalFile.isFile) { "Protobuf source not found: ${canonicalFile.path}" }
            ensureGrpcProtoResourcesAvailable()
            val tempDir = Files.createTempDirectory("ralraro-grpc-").toFile()
            // The descriptor is named after the source, so orders.proto compiles to orders.pb
            // inside a fresh temp directory per call.
            val descriptor = File(tempDir, "${canonicalFile.nameWithoutExtension}.pb")
            return try {
                ProtoDescriptors.generateDescriptorSet(
                    canonicalFile.path,
                    descriptor.path,
                    grpcConfig
                )
                // Cleanup is registered only after generation succeeds; deleteOnExit removes
                // entries in reverse order of registration, so the descriptor goes before its
                // directory, which is then empty and can be removed.
                tempDir.deleteOnExit()
                descriptor.deleteOnExit()
                loadFromDescriptor(canonicalFile, descriptor.path, config, grpcConfig)
            } catch (exception: Exception) {
                // On failure the descriptor is removed before the directory, because a directory
                // delete succeeds only when empty, and the original exception is rethrown
                // unchanged.
                descriptor.delete()
                tempDir.delete()
                throw exception
            }
        }

        /**
         * Compiles the proto into a descriptor set at descriptorPath (where the stub and client
         * read it) and loads the spec.
         */
        fun load(
            file: File,
            descriptorPath: String,
            config: RalraroConfig = ConfigHelper.loadConfig(),
            grpcConfig: GrpcConfig? = null,
        ): ProtoSpec {
            ensureGrpcProtoResourcesAvailable()
            // The parent is taken from the absolute file, so a bare name such as out.pb still has
            // the working directory as parent; missing parents are created before the descriptor
            // is written there.
            File(descriptorPath).absoluteFile.parentFile?.mkdirs()
            ProtoDescriptors.generateDescriptorSet(file.canonicalPath, descriptorPath, grpcConfig)
            return loadFromDescriptor(file.canonicalFile, descriptorPath, config, grpcConfig)
        }

        /**
         * Compiles the proto (so a broken one fails) and gives its services.
         */
        internal fun load(file: File, grpcConfig: GrpcConfig): List<GrpcService> =
            compileAndLoad(file, grpcConfig = grpcConfig).services

        fun loadFromDescriptor(
            file: File,
            specName: String,
            config: RalraroConfig = ConfigHelper.loadConfig(),
            grpcConfig: GrpcConfig? = null,
        ): ProtoSpec {
            // Only the proto source text is read here; specName is stored as given, and the
            // callers above pass the descriptor path.
            return parseSpec(file.readText(), specName, file, config, grpcConfig)
        }

        private fun importPaths(file: File): List<String> {
            // The source's own directory comes first, so an import found both there and on
            // IMPORT_PATHS is read from the spec's directory.
            val specDir = file.parentFile?.absolutePath
            val importPathsProperty = System.getProperty("IMPORT_PATHS") ?: ""
            // An unset property splits into one blank entry, so the list is never empty; with the
            // spec at /x/s.proto and IMPORT_PATHS "a,b" the result is ["/x", "a", "b"].
            return listOfNotNull(specDir) + importPathsProperty.split(",")
        }

        fun parseSpec(text: String, specName: String, specFile: File, config: RalraroConfig = ConfigHelper.loadConfig(), grpcConfig: GrpcConfig? = null): ProtoSpec {
            // Import paths from grpcConfig replace the defaults entirely rather than adding to
            // them.
            val importPaths = grpcConfig?.importPaths ?: importPaths(specFile)
            val protoFile = ProtoParser.parse(Location("", ""), text)

            val packageName = protoFile.packageName ?: throw ContractException("Package not found in the proto spec")

            val rawMessages = collectMessages(protoFile, importPaths, specFile)
            val rawEnums = collectEnums(protoFile, importPaths, specFile)
            // Every message is converted with the full lists of enums and messages so that field
            // types naming other messages or enums can be resolved.
            val messages = rawMessages.map { MessagePattern.fromMessage(it, rawEnums, rawMessages) }

            val resolver = strategiesFromFlags(config).update(MessagePattern.toPatternMap(messages))

            // Services are first built with no examples because
            // ExternalisedExample.toMessagePatterns needs them to map example files onto rpcs;
            // they are discarded once the final services are built.
            val latestUnExternalisedServices =
                protoFile.services.map { buildService(it, messages, packageName, examples = emptyList(), resolver) }

            val exampleDirs = exampleDirs(grpcConfig, config, specFile)
            val externalisedExamples =
                ExternalisedExample.loadExternalisedExamples(specFile, exampleDirs)
            val externalisedMessages: List<MessagePattern> = ExternalisedExample.toMessagePatterns(externalisedExamples, latestUnExternalisedServices, specFile)
            // Externalised messages are appended after the schema messages, and collectExamples
            // reads request examples only from this combined list.
            val allMessages = messages + externalisedMessages

            val examples: List<Pair<String, RpcContract>> =
                protoFile.services.flatMap { collectExamples(it, allMessages, packageName, resolver) }

            // Each service receives only the example contracts tagged with its own name, and
            // buildService lets them replace that rpc's example-free contract.
            val services = protoFile.services.map { service ->
                val serviceExamples = examples.filter { it.first == service.name }.map { it.second }
                buildService(service, allMessages, packageName, serviceExamples, resolver)
            }

            return ProtoSpec(allMessages, services, specName, specFile, config)
        }

        // Unlike parseSpec, no descriptor is compiled, no externalised examples are loaded, and
        // the resolver is only the pattern map, without strategies from the config flags.
        fun loadServices(file: File, grpcConfig: GrpcConfig? = null): List<GrpcService> {
            val importPaths = grpcConfig?.importPaths ?: importPaths(file)
            val protoFile = ProtoParser.parse(Location("", ""), file.readText())

            val packageName = protoFile.packageName ?: throw ContractException("Package not found in the proto spec")

            val rawMessages = collectMessages(protoFile, importPaths, file)
            val rawEnums = collectEnums(protoFile, importPaths, file)
            val messages = rawMessages.map { MessagePattern.fromMessage(it, rawEnums, rawMessages) }

            return protoFile.services.map { buildService(it, messages, packageName, resolver = MessagePattern.toPatternMap(messages)) }
        }

        fun validateExamples(file: File, config: RalraroConfig = ConfigHelper.loadConfig()): Map<ExternalisedExample, Result> {
            val services = loadServices(file)
            // Examples are read from the general, test and stub directories together, with
            // repeated directories removed, so one call checks every example the config can reach.
            val directories = (config.examples + config.getTestExampleDirs(file) + config.getStubExampleDirs(file)).distinct()
            return ExternalisedExample.loadExternalisedExamples(file, directories).associateWith { ExternalisedExample.validate(it, services, file) }
        }

        // A test config selects test example directories, a mock config selects stub directories,
        // and a null or any other config falls back to the general examples list.
        private fun exampleDirs(grpcConfig: GrpcConfig?, config: RalraroConfig, file: File): List<String> =
            when(grpcConfig) {
                is GrpcTestConfig -> config.getTestExampleDirs(file)
                is GrpcMockConfig -> config.getStubExampleDirs(file)
                else -> config.examples
            }.distinct()

        private fun resolveImportFile(path: String, importName: String, file: File): File {
            // The import path is resolved against the spec file by FileUtils and then joined with
            // the import name, so a path resolving to /protos and import common/money.proto gives
            // /protos/common/money.proto.
            val parentDir = FileUtils.resolveFilePath(file, path).canonicalPath
            return File("${parentDir}${File.separator}$importName")
        }

        // Results are ordered imported, then bundled well-known, then local messages; imports are
        // followed recursively with the same import paths and the top-level file, so nested
        // imports resolve relative to the original spec.
        fun collectMessages(protoFile: ProtoFileElement, importPaths: List<String>, file: File): List<Message> {
            val localMessageNames = protoFile.types.filterIsInstance<MessageElement>().map { it.name }.toSet()
            val localMessages = protoFile.types.filterIsInstance<MessageElement>().map { Message.fromElement(it, protoFile.packageName) }
            val importedMessages = collectImportedMessages(protoFile, importPaths, localMessageNames, file)
            val bundledWellKnownMessages = collectBundledMessages(protoFile, importPaths, localMessageNames, file)
            return importedMessages + bundledWellKnownMessages + localMessages
        }

        // Only well-known imports are read here, from bundled sources rather than disk; an import
        // with no bundled source contributes nothing, and names defined locally are dropped.
        private fun collectBundledMessages(
            protoFile: ProtoFileElement,
            importPaths: List<String>,
            localMessageNames: Set<String>,
            file: File
        ): List<Message> =
            protoFile.imports.filter { WellKnownImports.isWellKnown(it) }.flatMap { importName ->
                ImportResolver.bundledSource(importName)?.let { source ->
                    collectMessages(ProtoParser.parse(Location("", ""), source), importPaths, file)
                        .filter { message -> !localMessageNames.contains(message.name) }
                } ?: emptyList<Message>()
            }

        private fun collectImportedMessages(
            protoFile: ProtoFileElement,
            importPaths: List<String>,
            localMessageNames: Set<String>,
            file: File
        ): List<Message> =
            protoFile.imports.filter { !WellKnownImports.isWellKnown(it) }.flatMap { importName ->
                val path = importPaths.firstOrNull { resolveImportFile(it, importName, file).exists() }
                // A missing import is logged and skipped rather than failing, and a match on a
                // blank path entry is treated the same as no match.
                if (path.isNullOrBlank()) {
                    getLogger().debug("WARNING: Skipping the import \'${importName}\' as no related file found in the provided importPaths \'${importPaths}\'")
                    emptyList()
                }
                else {
                    collectMessages(ProtoParser.parse(Location("", ""), resolveImportFile(path, importName, file).readText()), importPaths, file).filter { !localMessageNames.contains(it.name) }
                }
            }

        private fun collectEnums(protoFile: ProtoFileElement, importPaths: List<String>, file: File): List<EnumType> {
            val allLocalEnums = protoFile.types.filterIsInstance<EnumElement>()
            val localEnumNames = allLocalEnums.map { it.name }.toSet()
            // Only constants with a tag above zero are kept, so an enum with UNKNOWN = 0 and
            // ACTIVE = 1 becomes {ACTIVE: 1}.
            val localEnums = allLocalEnums.map { EnumType(it.name, it.constants.filter { c -> c.tag > 0 }.associate { c -> c.name to c.tag }) }
            val importedEnums = collectImportedEnums(protoFile, importPaths, localEnumNames, file)
            val bundledWellKnownEnums = collectBundledEnums(protoFile, importPaths, localEnumNames, file)
            return importedEnums + bundledWellKnownEnums + localEnums
        }

        private fun collectBundledEnums(
            protoFile: ProtoFileElement,
            importPaths: List<String>,
            localEnumNames: Set<String>,
            file: File
        ): List<EnumType> =
            protoFile.imports.filter { WellKnownImports.isWellKnown(it) }.flatMap { importName ->
                ImportResolver.bundledSource(importName)?.let { source ->
                    collectEnums(ProtoParser.parse(Location("", ""), source), importPaths, file)
                        .filter { enum -> !localEnumNames.contains(enum.name) }
                } ?: emptyList<EnumType>()
            }

        private fun collectImportedEnums(
            protoFile: ProtoFileElement,
            importPaths: List<String>,
            localEnumNames: Set<String>,
            file: File
        ): List<EnumType> =
            protoFile.imports.filter { !WellKnownImports.isWellKnown(it) }.flatMap { importName ->
                val path = importPaths.firstOrNull { resolveImportFile(it, importName, file).exists() }
                // Mirrors the message lookup, but a missing import is reported through
                // GrpcUtils.logWarning instead of debug logging.
                if (path.isNullOrBlank()) {
                    GrpcUtils.logWarning("WARNING: Skipping the import \'${importName}\' as no related file found in the provided importPaths \'${importPaths}\'")
                    emptyList()
                }
                else {
                    collectEnums(ProtoParser.parse(Location("", ""), resolveImportFile(path, importName, file).readText()), importPaths, file).filter { !localEnumNames.contains(it.name) }
                }
            }

        private fun collectExamples(
            service: ServiceElement,
            messages: List<MessagePattern>,
            packageName: String,
            resolver: Resolver,
        ) = service.rpcs.groupBy{ "${packageName}.${service.name}/${it.name}" }.flatMap {
            it.value.flatMap { rpc ->
                val examples = messages.mapNotNull { it.example }.filter { value -> value.kind === ExampleKind.REQUEST_EXAMPLE && value.key == it.key }
                // Each matching example yields its own contract built from the example's JSON
                // body, tagged with the service name so parseSpec can route it.
                examples.map { example -> service.name to RpcContract.create(rpc, service.name, example.jsonBody, messages, resolver) }
            }
        }

        // Rpcs that already have example contracts are not built again without an example.
        private fun buildService(
            service: ServiceElement,
            messages: List<MessagePattern>,
            packageName: String,
            examples: List<RpcContract> = emptyList(),
            resolver: Resolver,
        ): GrpcService {
            // Example contracts are appended after the generic ones, so for rpcs A and B where B
            // has two examples the service holds A, B example one, B example two.
            val rpcs = service.rpcs.mapNotNull { rpc ->
                if (examples.any { it.name == rpc.name })
                    null
                else
                    RpcContract.create(rpc, service.name, messages = messages, resolver = resolver)
            }
            return GrpcService(packageName, service.name, rpcs + examples)
        }
    }
}
