/*
 * Exposes HTTP routes that let a studio client read, save, lint, import and inspect specification
 * files and the project config inside a per-user working directory. Many handlers first resolve
 * that directory from cacheLocation, baseDirectory and the current user's id, then pass the
 * requested path through checkAccess, which confines hosted locations to that directory and lets
 * local ones through. checkSpecFile decides what counts as a spec file, and the load, endpoint and
 * listing code relies on it. After files are listed or written, the session's watchers are told to
 * track them. Private helpers below flatten AsyncAPI operations into deduplicated lists, build
 * sorted one-level directory trees, parse the upload size limit and serialize form-edited config
 * as JSON or YAML text.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.readAllParts
import io.ktor.http.content.streamProvider
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.arazzo.external.validateArazzoSpecification
import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.BreadCrumbToJsonPathConverter
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.configFilePath
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.RalraroConfigValidator
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.openapi.commands2.DictionaryCommand
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.services.ProjectSessions
import io.ralraro.studio.internal.core.studio.context.session
import io.ralraro.studio.internal.core.studio.context.dependencyWatcher
import io.ralraro.studio.internal.core.studio.context.emitWatcherReset
import io.ralraro.studio.internal.core.studio.context.fileWatcher
import io.ralraro.studio.internal.core.studio.context.fileSync
import io.ralraro.studio.internal.core.studio.context.storeSync
import io.ralraro.studio.internal.core.studio.context.ralraroConfig
import io.ralraro.studio.internal.core.studio.context.userSettings
import io.ralraro.studio.internal.core.studio.dto.ArazzoLintResponse
import io.ralraro.studio.internal.core.studio.dto.ConfigFormSaveRequest
import io.ralraro.studio.internal.core.studio.dto.ConfigFormSaveResponse
import io.ralraro.studio.internal.core.studio.dto.ContentSaveResponse
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.ExportRalraroRequest
import io.ralraro.studio.internal.core.studio.dto.ExportRalraroResponse
import io.ralraro.studio.internal.core.studio.dto.FileMetadata
import io.ralraro.studio.internal.core.studio.dto.ImportResponse
import io.ralraro.studio.internal.core.studio.dto.Specification
import io.ralraro.studio.internal.core.studio.dto.SpecificationDependenciesRequest
import io.ralraro.studio.internal.core.studio.dto.SpecificationDependenciesResponse
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.events.SourceTreeBuilder
import io.ralraro.studio.internal.core.studio.events.compatibility.BackwardCompatibilityService
import io.ralraro.studio.internal.core.studio.clearWorkingDirectory
import io.ralraro.studio.internal.core.studio.createWorkingDirectory
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.studio.internal.core.studio.util.getConfigFileNames
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.util.relativizePath
import io.ralraro.studio.internal.core.studio.util.requireSpecType
import io.ralraro.studio.internal.settings.StudioSettings
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Locale
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncApiPatternBuilder
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.Issue
import io.ralraro.core.IssueSeverity
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.ConfigValidationSeverity
import io.ralraro.core.pattern.readValue
import io.ralraro.core.utilities.yamlMapper
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.core.studio.dto.AsyncChannelDTO
import io.ralraro.studio.internal.core.studio.dto.AsyncTestOperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import kotlinx.serialization.json.Json

// Registers the file and specification routes.
fun Route.registerRoutes(
    baseDirectory: File,
    cacheLocation: CacheLocation,
    maxSize: String?,
    settings: StudioSettings,
) {
    // Takes the spec path from the "path" query parameter and checks that it exists, that access
    // is allowed and that it is OpenAPI, in that order. Only then does it ask DictionaryCommand to
    // generate a dictionary with the session config. The response is a TreeNode for the generated
    // file, with its path relative to the user's working directory.
    post("/specification/dictionary") {
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        val inputFile = File(path)
        if (!inputFile.exists()) throw ContractException("File does not exist: ${inputFile.canonicalPath}")

        // Working directory for this user. The same expression recurs in most handlers, so every
        // route agrees on which directory a user owns.
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(inputFile, workingDirectory, cacheLocation)
        // Only OPENAPI passes the check below. Any other detected type is rejected with a
        // ContractException.
        val specType = inputFile.requireSpecType()
        if (specType != SpecType.OPENAPI) {
            throw ContractException("Dictionary can only be generated for OpenAPI specifications")
        }

        val dictionaryFile =
            DictionaryCommand.generate(inputFile, session().ralraroConfig, true)

        call.respond(TreeNode(dictionaryFile, dictionaryFile.relativizePath(workingDirectory)))
    }

    // The path is registered with the dependency watcher before checkSpecFile runs, so
    // registration happens even when the file later turns out not to be a spec. A successful load
    // answers with a bare 200 and no body.
    post("/specifications/load") {
        val request = call.receive<Specification>()
        val watcher = session().dependencyWatcher
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(File(request.path), workingDirectory, cacheLocation)
        watcher.registerPath(File(request.path).toPath())
        // Only a file that checkSpecFile accepts is unwrapped into contract. Otherwise the request
        // goes no further.
        val contract = checkSpecFile(File(request.path)).unwrapOrContractException()
        val specType = contract.requireSpecType()
        call.respond(HttpStatusCode.OK)
    }

    // Reports which files depend on a changed path. A blank path is rejected before the watcher is
    // consulted. fromEvent returning null means the event kind is not supported. The changed path
    // itself is filtered out of the answer: if the query returns [a.yaml, b.yaml] for an event on
    // a.yaml, the response lists only b.yaml.
    post("/specification/dependencies") {
        val request = call.receive<SpecificationDependenciesRequest>()
        if (request.path.isBlank()) throw ContractException("File path is missing")
        val watcher = session().dependencyWatcher
        val event = watcher.fromEvent(File(request.path).toPath(), request.eventKind, request.isDirectory)
            ?: throw ContractException("Unsupported watcher event kind: ${request.eventKind}")
        val dependents =
            session().dependencyWatcher.queryDependents(event).filter { it != event.path }.map { it.toString() }
        call.respond(SpecificationDependenciesResponse(dependents))
    }

    // The spec comes from the "specification" query parameter and the request body is a list of
    // extra DataRepresentation entries. The detected type picks which session service builds the
    // metadata. The body is read before the spec file is checked.
    post("/specifications/endpoints") {
        val specification = call.parameters["specification"] ?: throw ContractException("Specification is missing")
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(File(specification), workingDirectory, cacheLocation)

        val providedSpecs = call.receive<List<DataRepresentation>>()

        val contract = checkSpecFile(File(specification)).unwrapOrContractException()

        when (contract.requireSpecType()) {
            SpecType.OPENAPI -> {
                val target = call.parameters["target"]
                // Only OpenAPI entries from the body are forwarded. Entries of any other
                // representation are silently ignored. target may be null here and is passed on as
                // is.
                val additionalSpecs = providedSpecs.filterIsInstance<DataRepresentation.OpenApiDataRepresentation>()
                val metadata = session().fileSync.buildEndpointMetadata(
                    contract,
                    session().ralraroConfig,
                    additionalSpecs,
                    target
                )
                call.respond(metadata)
            }

            SpecType.ARAZZO -> {
                val metadata = session().storeSync.loadWorkflowSteps(contract, session().ralraroConfig)
                call.respond(metadata)
            }

            SpecType.SOAP -> {
                val soapEndpoints = session().fileSync.loadSoapOperations(contract)
                call.respond(soapEndpoints)
            }

            // For AsyncAPI the target is required. "test" returns operations, and every other
            // non-null value, not only "mock", falls through to loadChannels. For example,
            // target=foo yields the channel list.
            SpecType.ASYNC_API -> {
                val target = call.parameters["target"]
                if (target == null) {
                    val errorMessage = "Target should be either 'test' or 'mock' for AsyncAPI specType but actual is '${target}'"
                    // The status is set before the string body is sent, so the message goes out
                    // with 400 rather than the default 200.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(errorMessage)
                    return@post
                }
                if (target == "test") {
                    val operationsMetadata = loadOperations(contract)
                    call.respond(operationsMetadata)
                    return@post
                } else {
                    val channelsMetadata = loadChannels(contract)
                    call.respond(channelsMetadata)
                    return@post
                }
            }
        }
    }

    get("/content/load") {
        // Returns the raw file text for any path that passes checkAccess.
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        val inputFile = File(path)

        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(inputFile, workingDirectory, cacheLocation)

        // readText decodes with UTF-8 by default and loads the whole file into memory.
        val content = inputFile.readText()
        call.respond(content)
    }

    // Overwrites an existing file with the content from the body. The file must already exist, so
    // this route cannot create new files. Existence is checked before access.
    post("/content/save") {
        val updatedSpecification = call.receive<UpdatedSpecification>()
        val file = File(updatedSpecification.path)
        if (!file.exists()) throw ContractException("File does not exist: ${file.canonicalPath}")
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(file, workingDirectory, cacheLocation)
        // The session's cached entry for this path is evicted before the new text is written, so
        // later reads in this session work from the saved file and not an earlier copy.
        session().evictCache(file.path)
        file.writeText(updatedSpecification.content)
        // Metadata is read after the write. If it is unavailable the request fails even though the
        // new content is already on disk.
        val metadata = FileMetadata.from(file) ?: throw ContractException("Saved file metadata unavailable")
        call.response.status(HttpStatusCode.OK)
        call.respond(ContentSaveResponse(metadata))
    }

    post("/content/execute") {
        runSpecificationHandler(cacheLocation, baseDirectory, settings)
    }

    get("/specifications/lint") {
        // The path is canonicalised first, so the name, type and access checks all see the
        // resolved file. Three branches follow in order: config files by name, then Arazzo specs,
        // and everything else is parsed as OpenAPI.
        val path = call.parameters["path"] ?: throw ContractException("File path is missing")
        val inputFile = File(path).canonicalFile
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(inputFile, workingDirectory, cacheLocation)

        if (getConfigFileNames().contains(inputFile.name)) {
            // Config files are validated against the config schema, and the issues are requested
            // in LIST form.
            val validationResult = RalraroConfigValidator().validate(
                inputFile.readText(),
                inputFile.toPath(),
                ConfigSchemaOutputFormat.LIST,
            )
            call.respond(validationResult.validationIssues())
            return@get
        }

        if (inputFile.requireSpecType() == SpecType.ARAZZO) {
            val arazzoLintResult = validateArazzoSpecification(
                inputFile,
                ralraroConfig = session().ralraroConfig,
            )
            call.respond(ArazzoLintResponse(arazzoLintResult))
            return@get
        }

        // Every file that is not a config file or an Arazzo spec reaches this OpenAPI parse. Only
        // the second element of the lenient conversion is used to produce issues.
        val contents = OpenApiSpecification.fromFile(inputFile.canonicalPath, true)
        val feature = contents.toFeatureLenient().second

        // Issue locations are turned from breadcrumbs into JSON paths using the converter's common
        // configuration.
        val result = feature.toIssues(
            BreadCrumbToJsonPathConverter(BreadCrumbToJsonPathConverter.commonConfig),
        )

        call.respond(result)
    }

    // Compares edited content from the body against the spec at the given path. The content is
    // handed to the service directly and never written to disk. The service is built around the
    // session's file watcher.
    post("/specifications/test-backward-compatibility") {
        val specification = call.receive<UpdatedSpecification>()
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        checkAccess(File(specification.path), workingDirectory, cacheLocation)
        val backwardCompatibilityService = BackwardCompatibilityService(session().fileWatcher)
        val result =
            backwardCompatibilityService.checkEditedSpecification(File(specification.path), specification.content)
        call.response.status(HttpStatusCode.OK)
        call.respond(result)
    }

    // With a local cache location this returns 200 immediately and leaves the directory untouched.
    post("/specifications/reset") {
        if (cacheLocation == CacheLocation.local) {
            call.respond(HttpStatusCode.OK)
            return@post
        }
        ProjectSessions.registerSession(sessionId(call))
        ProjectSessions.unregisterSession(sessionId(call))
        val userId = userSettings().userId
        try {
            // restart runs the block that clears and recreates the user's working directory and
            // returns the new session object, which is then given the spec files to watch.
            val recreated = session().restart {
                clearWorkingDirectory(settings, baseDirectory, userId)
                createWorkingDirectory(settings, baseDirectory, userId)
            }
            val workingDirectory = settings.cacheLocation().resolve(baseDirectory, userId)
            // buildTree lists only the direct entries of the fresh directory, so only top-level
            // spec files are watched after a reset.
            recreated.watchFiles(buildTree(workingDirectory, workingDirectory, settings).collectSpecFiles())
            // The watcher reset event is emitted only after the new watch list is in place.
            session().emitWatcherReset()
            call.respond(
                mapOf(
                    "status" to "success",
                    "message" to "Working directory reset for user $userId",
                    "path" to settings.cacheLocation().resolve(baseDirectory, userId).absolutePath
                )
            )
        } catch (e: Exception) {
            // Any failure while clearing, recreating or re-watching is logged with the user id and
            // rethrown as a ContractException carrying the original message.
            logger.log(e, "Failed to reset working directory for user $userId")
            throw ContractException("Unable to reset working directory: ${e.message}")
        }
    }

    get("/specifications/tree") {
        // Without a "path" parameter the tree starts at the working directory's canonical path.
        // The order of checks matters: proto files, then GraphQL files, then detected OpenAPI or
        // AsyncAPI files each return their own child nodes. Any other plain file ends in "Node is
        // not a directory".
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        val path = call.parameters["path"] ?: workingDirectory.canonicalPath
        val node = File(path)
        checkAccess(node, workingDirectory, cacheLocation)

        if (!node.exists()) {
            throw ContractException("Node does not exist")
        }

        if (node.isFile && node.extension.equals("proto", ignoreCase = true)) {
            val nodes = SourceTreeBuilder().buildProtobufNodes(node)
            call.respond(nodes)
            return@get
        }

        if (node.isFile && node.isGraphQlFile()) {
            val nodes = SourceTreeBuilder().buildGraphqlNodes(node)
            call.respond(nodes)
            return@get
        }

        // Type detection runs only for files. Directories get null and skip both spec branches.
        val type = if (node.isFile) SpecType.detect(node) else null

        if (node.isFile && type == SpecType.OPENAPI) {
            val specs = session().fileSync.loadOperations(node)
            val nodes = SourceTreeBuilder().buildOpenApiNodes(node, specs)
            call.respond(nodes)
            return@get
        }

        if (node.isFile && type == SpecType.ASYNC_API) {
            // AsyncAPI nodes are built from the spec's channels, loaded in TEST execution mode.
            val specs = AsyncSpecificationAPI.from(node, ExecutionMode.TEST).getChannels()
            val nodes = SourceTreeBuilder().buildAsyncApiNodes(node, specs)
            call.respond(nodes)
            return@get
        }

        if (!node.isDirectory) {
            throw ContractException("Node is not a directory")
        }

        // For directories only one level is listed, and its spec files are added to the session's
        // file watcher before the response is sent.
        val nodes = buildTree(node, workingDirectory, settings)
        session().fileWatcher.watchFiles(nodes.collectSpecFiles())
        call.respond(nodes)
    }

    // Writes uploaded files into the user's working directory and reports each skipped part
    // instead of failing the whole request. Each part ends as a HasValue, HasFailure or
    // HasException, and each is disposed whichever way it ends.
    post("/specifications/import") {
        val multipart = call.receive<MultiPartData>()
        val targetDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        // Allowed extensions are the OpenAPI ones plus proto, graphql and graphqls, all compared
        // in lower case.
        val allowedExtensions = (OPENAPI_FILE_EXTENSIONS + listOf("proto", "graphql", "graphqls")).map {
            it.lowercase(Locale.ROOT)
        }
        // A null result means no size limit. That covers an absent setting and one that does not
        // parse, such as "1.5MB".
        val maxBytes = parseSizeBytes(maxSize)

        val outcomes = multipart.readAllParts().map { part ->
            when (part) {
                is PartData.FileItem -> {
                    // A part without a file name becomes "<unnamed>". That name has no extension,
                    // so the part is always skipped as having an invalid extension.
                    val originalName = part.originalFileName ?: "<unnamed>"
                    // The extension is lowercased, so "API.YAML" matches "yaml" if that is among
                    // the OpenAPI extensions.
                    val ext = File(originalName).extension.lowercase()

                    if (ext !in allowedExtensions) {
                        part.dispose()
                        return@map HasFailure<File>("Skipped $originalName (invalid extension)")
                    }

                    runCatching<ReturnValue<File>> {
                        // The original name is resolved under the target, and canonical paths are
                        // compared as in checkAccess. A name like "../x.yaml" resolves outside the
                        // target and is reported as an invalid path.
                        val outputFile = targetDirectory.resolve(originalName)
                        val insideTarget = outputFile.canonicalFile.toPath()
                            .startsWith(targetDirectory.canonicalFile.toPath())

                        // Actual size check here
                        val incomingBytes = if (insideTarget) part.streamProvider().readBytes() else ByteArray(0)
                        // The whole part is already in memory when the size is compared. With
                        // maxSize "2KB" a 3000-byte upload exceeds 2048 and is skipped, and
                        // nothing is written.
                        if (!insideTarget) {
                            HasFailure<File>("Skipped $originalName (invalid path)")
                        } else if (maxBytes != null && incomingBytes.size > maxBytes) {
                            HasFailure<File>("Skipped $originalName (exceeded $maxSize)")
                        } else {
                            outputFile.writeBytes(incomingBytes)

                            HasValue<File>(outputFile)
                        }
                    }.getOrElse {
                        // Any exception from resolving, reading or writing the part becomes a
                        // HasException outcome, so one bad part does not abort the others.
                        HasException<File>(it)
                    }.also { part.dispose() }
                }

                else -> {
                    part.dispose()
                    HasFailure<File>("Skipped ${part.name ?: part::class.simpleName} (not a file)")
                }
            }
        }

        // Every outcome that is a ReturnFailure becomes a report string in the response's error
        // list.
        val errors = outcomes
            .filterIsInstance<ReturnFailure>()
            .map { it.toFailure().reportString() }

        // Successful files are returned as TreeNodes relative to the target directory.
        val imported = outcomes
            .filterIsInstance<HasValue<File>>()
            .map { TreeNode(it.value, it.value.relativizePath(targetDirectory)) }

        call.respond(ImportResponse(imported, errors))
    }

    // Merges the provided and consumed specs from the request into the project config in the
    // working directory. Entries with a blank specification are dropped first.
    post("/config/export") {
        // Turns a possibly relative specification path into one under the given directory.
        fun resolveSpecPath(directory: File, specification: String): String {
            // The path is trimmed, and relative paths are resolved against the directory. For
            // example " specs/a.yaml " becomes "<directory>/specs/a.yaml", while an absolute path
            // stays as it is.
            val specFile = File(specification.trim())
            return if (specFile.isAbsolute) {
                specFile.path
            } else {
                directory.resolve(specFile.path).path
            }
        }

        val request = call.receive<ExportRalraroRequest>()
        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)

        val provides = request.provides.filter { it.specification.isNotBlank() }
        val consumes = request.consumes.filter { it.specification.isNotBlank() }

        val configFactory = ConfigLoader
        val initialConfig = configFactory.load(workingDirectory)
        // A config already at the latest version is used as is. An older one is upgraded through
        // resolve only when the request asks for it and is left unchanged otherwise.
        val baseConfig =
            if (initialConfig.version == RalraroConfigVersion.latestVersion) initialConfig
            else if (request.upgradeToLatest) initialConfig.resolve()
            else initialConfig

        // Provided specs are applied first, one edit at a time, each with its resolved path and
        // with a blank baseUrl turned into null. Consumed specs are then folded in through
        // withSettings on the result.
        val updatedConfig = provides
            .fold(baseConfig) { config, provided ->
                val baseUrl = provided.baseUrl?.takeIf { baseUrl -> baseUrl.isNotBlank() }
                val providedWithResolvedPath =
                    provided.copy(
                        specification = resolveSpecPath(workingDirectory, provided.specification),
                        baseUrl = baseUrl,
                    )
                config.applyEdit(ProvidedSpecSource.Common(providedWithResolvedPath))
            }
            .let { config ->
                consumes.fold(config) { currentConfig, consumed ->
                    currentConfig.withSettings(
                        SpecSource.Common(
                            consumed.copy(specification = resolveSpecPath(workingDirectory, consumed.specification))
                        )
                    )
                }
            }

        updatedConfig.reload()

        // The config file is taken as "ralraro.yaml" directly under the working directory, and the
        // session watcher is told to track it.
        val configFile = workingDirectory.resolve("ralraro.yaml")
        session().fileWatcher.watchFiles(listOf(configFile))
        // The path is reported with forward slashes. If it cannot be made relative, or doing so
        // throws, the bare file name is used. For a file directly in the directory both give
        // "ralraro.yaml".
        val relativePath = try {
            configFile.relativeToOrNull(workingDirectory)
                ?.path
                ?.replace(File.separatorChar, '/')
                ?: configFile.name
        } catch (e: Exception) {
            configFile.name
        }

        call.response.status(HttpStatusCode.OK)
        call.respond(
            ExportRalraroResponse(
                version = updatedConfig.version.value,
                configFilePath = relativePath,
            )
        )
    }

    // Replaces the config file with a JSON object from a form. Anything other than a JSON object
    // is rejected before any file is touched.
    post("/config/form/save") {
        val request = call.receive<ConfigFormSaveRequest>()
        if (request.config !is JsonObject) {
            throw ContractException("Config payload must be a JSON object")
        }

        val workingDirectory = cacheLocation.resolve(baseDirectory, userSettings().userId)
        val configFile = workingDirectory.resolve(configFilePath)
        // The config path is checked against the working directory before parent directories are
        // created or anything is written.
        checkAccess(configFile, workingDirectory, cacheLocation)
        configFile.parentFile?.mkdirs()
        // formatConfig picks the text format from the file's extension. An unsupported extension
        // throws here, before the write.
        val (serializedConfig, configFilePathValue) = formatConfig(request.config as JsonObject, configFile)
        configFile.writeText(serializedConfig)
        // Here the cache is evicted after the write, and then the file is added to the watcher.
        session().evictCache(configFile.path)
        session().fileWatcher.watchFiles(listOf(configFile))
        val relativePath = try {
            configFile.relativeToOrNull(workingDirectory)
                ?.path
                ?.replace(File.separatorChar, '/')
                ?: configFile.name
        } catch (e: Exception) {
            configFile.name
        }

        call.response.status(HttpStatusCode.OK)
        call.respond(
            ConfigFormSaveResponse(
                saved = true,
                configFile = relativePath,
                configFileName = configFilePathValue,
            )
        )
    }

    get("/config/load") {
        loadConfigHandler(cacheLocation, baseDirectory)
    }
}

/**
 * An Invalid result maps each validation message to an Issue. Any other result gives an empty
 * list. For example, an ERROR message at "/paths/x" becomes an ERROR Issue with path "/paths/x"
 * and breadcrumbs [paths, x].
 */
private fun ConfigValidationResult.toIssues(): List<Issue> {
    // A Valid result has no messages and maps to an empty list.
    return (this as? ConfigValidationResult.Invalid)?.output?.map { message ->
        val severity = when (message.severity) {
            ConfigValidationSeverity.ERROR -> IssueSeverity.ERROR
            // INFO has no matching IssueSeverity, so it is reported as a warning.
            ConfigValidationSeverity.WARNING, ConfigValidationSeverity.INFO -> IssueSeverity.WARNING
        }
        // No missing-field information exists in a config validation message, so this list is
        // always empty.
        val missing = emptyList<String>()

        val instanceLocation = message.instanceLocation
        // "/a//b" becomes ["a", "b"], because empty segments are dropped.
        val breadCrumbs = instanceLocation.split("/").filter { it.isNotBlank() }

        // A message without error text is reported as "Unknown Error".
        Issue(
            path = instanceLocation,
            breadCrumbs = breadCrumbs,
            missing = missing,
            value = message.error ?: "Unknown Error",
            severity = severity
        )
    } ?: emptyList()
}

/**
 * Builds the schema patterns, creates a resolver from them, loads the spec's operation groups and
 * flattens them into one list of test operations. Each entry is named by its operationId, or by
 * its topic when the id is missing or blank.
 */
private fun loadOperations(file: File): SpecMetadata<AsyncTestOperationDTO> {
    val specInfo = SpecExecutionInfo.from(file)
    val spec = AsyncSpec.FACTORY.createSpec(specInfo, ExecutionMode.TEST)
    // Operations are deduplicated on operation, channel and action together. A blank operationId
    // falls back to the topic.
    val operations = spec.loadOperations(spec.createResolver(spec.schemaResolver.buildPatterns()))
        .flatMap { it.operations }
        .map { operation ->
            AsyncTestOperationDTO(
                operation = operation.operationId?.takeIf(String::isNotBlank) ?: operation.topic,
                channel = operation.topic,
                action = operation.action.toString()
            )
        }
        .distinctBy { "${it.operation}|${it.channel}|${it.action}" }
    // The list is wrapped with an empty string as the second SpecMetadata argument.
    return SpecMetadata(data = operations, "")
}

/**
 * Follows the same pipeline and deduplication as loadOperations, but returns AsyncChannelDTO
 * entries, which the endpoints route uses for every AsyncAPI target other than "test".
 */
private fun loadChannels(file: File): SpecMetadata<AsyncChannelDTO> {
    val specInfo = SpecExecutionInfo.from(file)
    // ExecutionMode.NONE is used here, unlike the TEST mode in loadOperations.
    val spec = AsyncSpec.FACTORY.createSpec(specInfo, ExecutionMode.NONE)
    val operations = spec.loadOperations(spec.createResolver(spec.schemaResolver.buildPatterns()))
        .flatMap { it.operations }
        .map { operation ->
            AsyncChannelDTO(
                operation = operation.operationId?.takeIf(String::isNotBlank) ?: operation.topic,
                channel = operation.topic,
                action = operation.action.toString()
            )
        }
        .distinctBy { "${it.operation}|${it.channel}|${it.action}" }
    return SpecMetadata(data = operations, "")
}

/**
 * Returns only the entries that checkSpecFile accepts. Without recurse only the direct children of
 * dir are considered.
 */
fun listFiles(dir: File, recurse: Boolean = false): List<File> {
    // walk() also yields dir itself and its subdirectories. An unreadable dir gives an empty list
    // rather than throwing.
    val files = if(recurse) dir.walk().toList() else dir.listFiles()?.toList() ?: emptyList()
    logger.debug("Found ${files.size} files in ${dir.canonicalPath}")
    return files.filter {
        // Every candidate is read and parsed here, so listing cost grows with file size.
        // Directories are always dropped because checkSpecFile only accepts regular files.
        val fileOrFailure = checkSpecFile(it)
        fileOrFailure is HasValue
     }
}

/**
 * Throws if [file] is outside [root], unless [location] is local.
 */
fun checkAccess(file: File, root: File, location: CacheLocation = CacheLocation.hosted) {
    // Local locations return here without canonicalising anything, so no path is rejected for
    // them.
    if(location == CacheLocation.local) return

    // Both sides are canonicalised first so ".." segments and symlinks are resolved before the
    // containment check.
    val canonicalRoot = root.canonicalFile
    val canonicalFile = file.canonicalFile

    // Path.startsWith compares whole name elements, so a sibling such as "/data/root2" does not
    // count as inside "/data/root".
    require(canonicalFile.toPath().startsWith(canonicalRoot.toPath())) {
        "Access denied: ${canonicalFile.path} is outside ${canonicalRoot.path}"
    }
}

/**
 * Lists the visible entries of [dir] as tree nodes, directories first, then by name.
 */
private fun buildTree(dir: File, root: File, settings: StudioSettings): List<TreeNode> =
    dir.listFiles()
        ?.filter { isVisibleFile(it) }
        ?.sortedWith(compareBy(::fileFirstKey, ::lowerCaseName))
        ?.map { file ->
            TreeNode(
                file = file,
                relativePath = file.relativizePath(root)
            )
        } ?: emptyList()

/**
 * Dot-prefixed entries are hidden, except the ".ralraro" entry.
 */
private fun isVisibleFile(file: File): Boolean = !file.name.startsWith(".") || file.name == ".ralraro"
/**
 * False sorts before true, so directories come ahead of files.
 */
private fun fileFirstKey(file: File) = !file.isDirectory
/**
 * Secondary sort key after the directory flag. Lowercasing makes the order case-insensitive, so
 * "A.yaml" comes before "b.yaml".
 */
private fun lowerCaseName(file: File): String = file.name.lowercase()

/**
 * Collects the spec files among these nodes.
 */
private fun List<TreeNode>.collectSpecFiles(): List<File> {
    // A node is kept only when its type reports isSpecFile, and a File is rebuilt from each kept
    // node's path.
    val filteredList =  filter {
        (it.type).isSpecFile
    }
    val filteredListToJoinList = filteredList.map {
        File(it.path)
    }
    return filteredListToJoinList
}

/**
 * Accepts SOAP files and OpenAPI, AsyncAPI or Arazzo specs.
 */
fun checkSpecFile(file: File): ReturnValue<File> {
    // A missing path fails at once. A SOAP file is accepted by its extension alone, without its
    // content being read.
    if (!file.exists()) return HasFailure("File does not exist")
    if (file.isFile && file.extension == SpecType.SOAP.value) return HasValue(file)
    // The extension is compared as is, not lowercased, so a file whose extension differs only in
    // case from the OpenAPI list falls through to the final failure.
    if (file.isFile && OPENAPI_FILE_EXTENSIONS.contains(file.extension)) {
        // Parse errors are captured as HasException, so callers get a result instead of a throw.
        return runCatching {
            val json = readValue(file)
            // A top-level array or scalar ends up as HasException through runCatching instead of
            // propagating.
            if (json !is JSONObjectValue) {
                throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${json::class.simpleName}")
            }
            val jsonObject = json.jsonObject
            // Only top-level keys count. {"openapi": "3.0.0"} is accepted, while a document whose
            // only marker key is "swagger" is reported as a HasFailure.
            val isSpecFile = jsonObject.containsKey("openapi") ||
                    jsonObject.containsKey("asyncapi") ||
                    jsonObject.containsKey("arazzo")

            if (isSpecFile) HasValue(file) else HasFailure("Does not have an openapi or asyncapi or arazzo key")
        }.getOrElse { HasException(it) }
    }

    // Directories and files with any other extension end here.
    return HasFailure("Not a file or does not have an OpenAPI extension")
}

/**
 * Converts a size such as "10MB" into bytes: 10 * 1,048,576 = 10,485,760. Text with no unit is
 * taken as a plain byte count, so "500" gives 500. A null setting gives null, which callers treat
 * as no limit.
 */
private fun parseSizeBytes(s: String?): Long? {
    s ?: return null
    val upper = s.uppercase()
    return when {
        // Units are case-insensitive, so "2kb" gives 2 * 1024 = 2048. A fractional value like
        // "1.5MB" fails toLongOrNull and yields null.
        upper.endsWith("KB") -> upper.stripUnit().toLongOrNull()?.times(1_024)
        upper.endsWith("MB") -> upper.stripUnit().toLongOrNull()?.times(1_048_576)
        else                 -> upper.trim().toLongOrNull()
    }
}
/**
 * Removes the two-letter unit and the surrounding spaces. For example " 5 kb" is uppercased by the
 * caller and becomes "5".
 */
private fun String.stripUnit() =
    this.trim().dropLast(2).trim()

/**
 * Returns the serialized text together with the format label reported to the client. JSON files
 * are always labelled "json".
 */
private fun formatConfig(config: JsonObject, file: File): Pair<String, String> =
    when (file.extension.lowercase()) {
        "json" -> {
            // A pretty-printing Json instance is created on each call and used only to encode this
            // object.
            val json = Json {
                prettyPrint = true
            }.encodeToString(JsonObject.Companion.serializer(), config)
            json.ensureTrailingNewline() to "json"
        }
        "yaml", "yml" -> {
            // The JSON text is re-read as a tree so that yamlMapper writes it out as YAML.
            val yamlNode = yamlMapper.readTree(config.toString())
            val yamlText = yamlMapper.writeValueAsString(yamlNode)
            // The returned format keeps the file's own extension, so both "yml" and "yaml" are
            // preserved.
            yamlText.ensureTrailingNewline() to file.extension.lowercase()
        }
        else -> throw ContractException("Unsupported config file extension for form save: .${file.extension.lowercase()}")
    }

/**
 * Appends a newline only when one is missing, so "a" becomes "a\n" and "a\n" is left as it is.
 */
private fun String.ensureTrailingNewline() = if (endsWith("\n")) this else "$this\n"
