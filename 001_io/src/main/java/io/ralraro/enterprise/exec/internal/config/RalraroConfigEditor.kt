/*
 * Loads a YAML configuration file into a Jackson tree, requires it to be a schema-valid version 3
 * object, and offers edits: adding a dependency service, setting or removing an OpenAPI filter on
 * a selected service, and rewriting directory paths to absolute canonical paths for an MCP run.
 * Each public edit changes the shared root tree in place and then calls save. Save revalidates,
 * writes to a temporary file beside the original and atomically moves it over the original. It
 * does this only while the file's SHA-256 still equals the hash taken at construction. That hash
 * is never refreshed, so once one save has changed the file's bytes, a later save on the same
 * instance throws.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.config.validation.ConfigSchemaOutputFormat
import io.ralraro.core.config.validation.ConfigValidationResult
import io.ralraro.core.config.validation.RalraroConfigValidator
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * expectedConfigSha256 ties the edit to a version of the file the caller saw earlier.
 * beforeAtomicReplace receives the canonical file just before the final hash re-check and move.
 */
class RalraroConfigEditor(
    private val configFile: File,
    expectedConfigSha256: String? = null,
    private val validator: RalraroConfigValidator = RalraroConfigValidator(),
    private val beforeAtomicReplace: (File) -> Unit = {},
) {
    // Symlinks and relative segments are resolved, so hashing, temp-file placement and the move
    // all act on the real file. Its parent directory is also the base for relative specification
    // paths.
    private val canonicalConfig = configFile.absoluteFile.canonicalFile

    // Set only here. save compares the on-disk hash against it twice and refuses to write on any
    // mismatch.
    private val originalConfigSha256: String
    // The whole document. Every edit mutates this tree in place, and save serializes it as a
    // whole.
    private val root: ObjectNode

    init {
        require(canonicalConfig.isFile) { "${canonicalConfig.path} is not a readable configuration file." }
        originalConfigSha256 = ConfigFileIdentity.sha256(canonicalConfig)
        // A caller that prepared an update against a known hash gets a failure here if the file
        // changed in between. A null value skips the check.
        require(expectedConfigSha256 == null || expectedConfigSha256 == originalConfigSha256) {
            "${canonicalConfig.path} changed after update was prepared; config was not written."
        }
        // A YAML scalar, list or empty document is not an ObjectNode, so it is rejected here.
        root = yamlMapper.readTree(canonicalConfig) as? ObjectNode
            ?: throw IllegalArgumentException("${canonicalConfig.path} does not contain a YAML object.")
        // Validation runs before the version check, so a schema-invalid file reports validator
        // errors first. A missing version reads as 0 and fails the next check.
        validate(root)
        require(root.path("version").asInt() == 3) { "${canonicalConfig.path} must be a Ralraro version 3 configuration." }
    }

    // Returns a config hash. If a service with this name already exists and matches exactly,
    // nothing is written and the original hash is returned. Otherwise it derives component names,
    // for example "payments" gives "paymentsMock" and "paymentsSource", checks they are free,
    // generates the nodes, links them by $ref and saves.
    fun addDependency(dependency: DependencyInput): String {
        require(dependency.name != "systemUnderTest") { "systemUnderTest is reserved and cannot be used as a dependency name." }
        // objectAt creates missing sections in the tree, but the matching-dependency path never
        // saves, so they are not written there.
        val services = objectAt("/components/services")
        val runOptions = objectAt("/components/runOptions")
        val sources = objectAt("/components/sources")
        val runOptionsName = "${dependency.name}Mock"
        val sourceName = "${dependency.name}Source"
        return if (services.has(dependency.name)) {
            require(existingDependencyMatches(dependency, services.path(dependency.name), runOptionsName)) {
                "Dependency ${dependency.name} already exists with different configuration."
            }
            originalConfigSha256
        } else {
            require(!runOptions.has(runOptionsName)) { "Run-options component $runOptionsName already exists." }
            require(!sources.has(sourceName)) { "Source component $sourceName already exists." }
            // The scan covers every specs list in the document, so a file already used by
            // systemUnderTest also blocks the add.
            require(!containsSpecification(dependency.specification)) {
                "Specification ${dependency.specification.path} is already configured as a dependency."
            }

            val generator = RalraroConfigGenerator(canonicalConfig.parentFile)
            // The generated service's source is replaced by a $ref to the new source component. If
            // the generator output has no object at that pointer, the cast throws.
            val service = generator.dependencyServiceNode(dependency) as ObjectNode
            (service.at("/definitions/0/definition/source") as ObjectNode).put(
                "\$ref",
                "#/components/sources/$sourceName",
            )
            sources.set<JsonNode>(sourceName, generator.localSourceNode())
            services.set<JsonNode>(dependency.name, service)
            runOptions.set<JsonNode>(
                runOptionsName,
                generator.dependencyRunOptionsNode(dependency, host = "localhost", port = 8090),
            )
            // withObject and withArray create /dependencies and its services array when absent.
            // The appended entry nests runOptions inside service, which is the shape
            // existingDependencyMatches looks for.
            root.withObject("/dependencies").withArray("services").addObject()
                .putObject("service")
                .put("\$ref", "#/components/services/${dependency.name}")
                .putObject("runOptions")
                .put("\$ref", "#/components/runOptions/$runOptionsName")
            save()
        }
    }

    // Setting the same filter again is accepted and still saves. A different filter must be
    // removed first. Returns the shared-component warning, if any.
    fun setFilter(target: FilterTarget, filter: String): String? {
        require(filter.isNotBlank()) { "--filter must not be blank." }
        val resolved = resolveFilterTarget(target)
        val current = resolved.openApi.get("filter")?.asText()
        require(current == null || current == filter) {
            "${resolved.label} already has filter '$current'. Remove it before setting a different filter."
        }
        if (current == null) resolved.openApi.put("filter", filter)
        save()
        return resolved.warning
    }

    // Saves even when no filter was present.
    fun removeFilter(target: FilterTarget): String? {
        val resolved = resolveFilterTarget(target)
        resolved.openApi.remove("filter")
        save()
        return resolved.warning
    }

    // Source and example directories become absolute relative to configDirectory. The report
    // output directory is set, and /ralraro/governance/report is created if missing.
    fun prepareMcpRun(configDirectory: File, reportDirectory: File) {
        canonicalizeMcpSourceDirectories(configDirectory)
        canonicalizeMcpExampleDirectories(root, configDirectory)
        objectAt("/ralraro/governance/report").put("outputDirectory", reportDirectory.path)
        save()
    }

    // Follows the chain from selection to service component to runOptions component to its openapi
    // object. The runOptions reference may sit on the selection or on the service component. If
    // both exist they must be structurally equal. The runOptions component must have exactly the
    // single key openapi: for example {openapi, asyncapi} gives protocols [openapi, asyncapi] and
    // is rejected.
    private fun resolveFilterTarget(target: FilterTarget): ResolvedFilterTarget {
        val serviceSelection = when (target) {
            FilterTarget.SystemUnderTest -> root.at("/systemUnderTest/service")
            is FilterTarget.Dependency -> dependencySelection(target.name)
        } as? ObjectNode ?: throw IllegalArgumentException(
            "The selected service is not represented by a supported service object."
        )

        val serviceRef = serviceSelection.path("\$ref").asText().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("The selected service must use a components.services reference.")
        val service = resolveComponentReference(serviceRef, "services")
        val directRunOptions = serviceSelection.path("runOptions").takeUnless { it.isMissingNode }
        val serviceRunOptions = service.path("runOptions").takeUnless { it.isMissingNode }
        require(directRunOptions == null || serviceRunOptions == null || directRunOptions == serviceRunOptions) {
            "The selected service has ambiguous runOptions references."
        }
        val runOptionsNode = directRunOptions ?: serviceRunOptions
            ?: throw IllegalArgumentException("The selected service does not reference runOptions.")
        val runOptionsRef = runOptionsNode.path("\$ref").asText().takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("The selected service must use a components.runOptions reference.")
        val resolvedRunOptions = resolveComponentReference(runOptionsRef, "runOptions")
        val protocols = resolvedRunOptions.properties().map { it.key }
        if (protocols != listOf("openapi")) {
            throw IllegalArgumentException(
                "The selected service has unsupported or ambiguous runOptions protocols: " +
                    "${protocols.joinToString().ifBlank { "none" }}. " +
                    "Filters currently require exactly one OpenAPI run option.",
            )
        }

        val openApi = resolvedRunOptions.path("openapi") as? ObjectNode
            ?: throw IllegalArgumentException("The selected service does not have editable OpenAPI runOptions.")
        val labelBase = when (target) {
            FilterTarget.SystemUnderTest -> "systemUnderTest"
            is FilterTarget.Dependency -> "Dependency ${target.name}"
        }
        // The target itself is one of the counted selections, so a count above 1 means another
        // selection shares the service or the runOptions.
        val referenceCount = countReferences(serviceRef, runOptionsRef)
        val warning = if (referenceCount > 1) {
            "$labelBase shares its service or runOptions component; this change affects all $referenceCount references."
        } else {
            null
        }
        return ResolvedFilterTarget(labelBase, openApi, warning)
    }

    // Entries are matched by the last segment of their service $ref. References outside
    // components.services are ignored, and the first match wins if names repeat.
    private fun dependencySelection(name: String): JsonNode {
        val services = root.at("/dependencies/services") as? ArrayNode
            ?: throw IllegalArgumentException("No dependencies are configured.")
        val available = services.mapNotNull { componentName(it.at("/service/\$ref").asText()) }.distinct().sorted()
        return services.firstOrNull { componentName(it.at("/service/\$ref").asText()) == name }?.path("service")
            ?: throw IllegalArgumentException(
                "Dependency $name was not found. Available dependencies: ${available.joinToString().ifBlank { "none" }}.",
            )
    }

    // Only one-level references are accepted. "#/components/services/a" resolves, while
    // "#/components/services/a/b" is rejected because the remainder contains '/'.
    private fun resolveComponentReference(ref: String, section: String): ObjectNode {
        val prefix = "#/components/$section/"
        require(ref.startsWith(prefix) && '/' !in ref.removePrefix(prefix)) {
            "$ref is not a supported components.$section reference."
        }
        return (root.at("/components/$section/${ref.removePrefix(prefix)}") as? ObjectNode)
            ?: throw IllegalArgumentException("$ref does not resolve to an object.")
    }

    // "#/components/services/payments" gives "payments". Any other text, including the empty
    // string from a missing node, gives null.
    private fun componentName(ref: String): String? =
        ref.takeIf { it.startsWith("#/components/services/") }?.substringAfterLast('/')

    // Gathers systemUnderTest and every dependency selection, then counts those that use the same
    // service ref or resolve to the same runOptions ref.
    private fun countReferences(serviceRef: String, runOptionsRef: String): Int {
        val selections = mutableListOf<JsonNode>()
        root.at("/systemUnderTest/service").takeIf { !it.isMissingNode }?.let(selections::add)
        (root.at("/dependencies/services") as? ArrayNode)?.forEach { selections.add(it.path("service")) }
        return selections.count { selection ->
            selection.path("\$ref").asText() == serviceRef || effectiveRunOptionsReference(selection) == runOptionsRef
        }
    }

    // A direct runOptions $ref wins. Otherwise the service component's own runOptions $ref is
    // used. An unresolvable service ref yields null instead of an exception, so counting never
    // fails on a broken entry.
    private fun effectiveRunOptionsReference(selection: JsonNode): String? {
        selection.at("/runOptions/\$ref").asText().takeIf(String::isNotBlank)?.let { return it }
        val serviceRef = selection.path("\$ref").asText().takeIf(String::isNotBlank) ?: return null
        val service = runCatching { resolveComponentReference(serviceRef, "services") }.getOrNull() ?: return null
        return service.at("/runOptions/\$ref").asText().takeIf(String::isNotBlank)
    }

    // findValues collects every field named specs anywhere in the tree. Entries are plain path
    // strings or objects with spec.path. Each is resolved against the config directory and
    // compared canonically, so "./a.yaml" and "a.yaml" match.
    private fun containsSpecification(file: File): Boolean {
        val canonicalFile = file.canonicalFile
        val specifications = root.findValues("specs").flatMap { node ->
            if (node.isArray) node.toList() else emptyList()
        }
        return specifications.mapNotNull { specification ->
            when {
                specification.isTextual -> specification.asText()
                else -> specification.at("/spec/path").asText().takeIf(String::isNotBlank)
            }
        }.any { ref -> File(canonicalConfig.parentFile, ref).canonicalFile == canonicalFile }
    }

    // A match needs all of the following: the service lists the same specification; the run
    // options object holds exactly one key, named for the protocol; the openapi baseUrl equals the
    // input's; for ASYNCAPI, the whole node equals a freshly generated one; and some dependency
    // entry references both components.
    private fun existingDependencyMatches(
        dependency: DependencyInput,
        service: JsonNode,
        runOptionsName: String,
    ): Boolean {
        if (!serviceContainsSpecification(service, dependency.specification)) return false
        val node = root.at("/components/runOptions/$runOptionsName")
        if (!node.isObject) {
            return false
        }
        val protocolName = when (dependency.protocol) {
            SpecificationProtocol.OPENAPI -> "openapi"
            SpecificationProtocol.ASYNCAPI -> "asyncapi"
        }
        if (!node.path(protocolName).isObject || node.size() != 1) return false
        // For an ASYNCAPI node the size check leaves no openapi key, so this path reads as null
        // there.
        val baseUrl = node.at("/openapi/specs/0/spec/baseUrl").asText().takeIf(String::isNotBlank)
        if (baseUrl != dependency.baseUrl) return false
        if (dependency.protocol == SpecificationProtocol.ASYNCAPI) {
            val expected = RalraroConfigGenerator(canonicalConfig.parentFile)
                .dependencyRunOptionsNode(dependency, host = "localhost", port = 8090)
            if (node != expected) return false
        }
        val runCommands = root.at("/dependencies/services") as? ArrayNode ?: return false
        return runCommands.any {
            it.at("/service/\$ref").asText() == "#/components/services/${dependency.name}" &&
                it.at("/service/runOptions/\$ref").asText() == "#/components/runOptions/$runOptionsName"
        }
    }

    // Same resolution and comparison as containsSpecification, but limited to the given service
    // node.
    private fun serviceContainsSpecification(service: JsonNode, file: File): Boolean {
        val canonicalFile = file.canonicalFile
        val specifications = service.findValues("specs").flatMap { node ->
            if (node.isArray) node.toList() else emptyList()
        }
        return specifications.mapNotNull { specification ->
            when {
                specification.isTextual -> specification.asText()
                else -> specification.at("/spec/path").asText().takeIf(String::isNotBlank)
            }
        }.any { ref -> File(canonicalConfig.parentFile, ref).canonicalFile == canonicalFile }
    }

    // Returns the existing object or creates the whole missing path. Any non-object value at the
    // pointer is an error, not overwritten.
    private fun objectAt(pointer: String): ObjectNode {
        val node = root.at(pointer)
        return when {
            node is ObjectNode -> node
            node.isMissingNode -> root.withObject(pointer)
            else -> throw IllegalArgumentException("$pointer must be an object.")
        }
    }

    // Steps in order: validate, serialize, check the hash, write a temp file, hash it, run the
    // hook, re-check, move. Returns the hash of the written bytes, which a caller can pass later
    // as expectedConfigSha256.
    private fun save(): String {
        validate(root)
        val yaml = yamlMapper.writeValueAsString(root)
        require(ConfigFileIdentity.sha256(canonicalConfig) == originalConfigSha256) {
            "${canonicalConfig.path} changed while update was being prepared; config was not written."
        }
        // The temp file lives in the target directory, so the move stays on one filesystem as
        // ATOMIC_MOVE requires.
        val temporaryConfig = Files.createTempFile(canonicalConfig.parentFile.toPath(), ".ralraro-update-", ".yaml")
        try {
            Files.writeString(temporaryConfig, yaml)
            val preparedSha256 = ConfigFileIdentity.sha256(temporaryConfig.toFile())
            beforeAtomicReplace(canonicalConfig)
            // Re-check right before replacing so concurrent edits are never overwritten.
            require(ConfigFileIdentity.sha256(canonicalConfig) == originalConfigSha256) {
                "${canonicalConfig.path} changed while update was being prepared; config was not written."
            }
            Files.move(
                temporaryConfig,
                canonicalConfig.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            return preparedSha256
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed write.
            Files.deleteIfExists(temporaryConfig)
        }
    }


    // Only textual filesystem.directory values of each source component are rewritten. Other
    // source kinds are skipped.
    private fun canonicalizeMcpSourceDirectories(configDirectory: File) {
        val sources = root.path("components").path("sources")
        if (!sources.isObject) return
        sources.fields().forEach { (_, source) ->
            val filesystem = source.path("filesystem")
            val directory = filesystem.path("directory")
            if (filesystem is ObjectNode && directory.isTextual) {
                filesystem.put("directory", resolveMcpPath(directory.asText(), configDirectory))
            }
        }
    }

    // Walks the whole tree. Any array field named directories has its textual elements rewritten
    // and is not descended into further. Non-text elements are left as they are.
    private fun canonicalizeMcpExampleDirectories(node: JsonNode, configDirectory: File) {
        when (node) {
            is ObjectNode -> node.fields().forEach { (name, child) ->
                if (name == "directories" && child is ArrayNode) {
                    for (index in 0 until child.size()) {
                        val path = child.path(index)
                        if (path.isTextual) {
                            // Elements are replaced by index rather than through an iterator.
                            child.set(index, yamlMapper.nodeFactory.textNode(resolveMcpPath(path.asText(), configDirectory)))
                        }
                    }
                } else {
                    canonicalizeMcpExampleDirectories(child, configDirectory)
                }
            }
            is ArrayNode -> node.forEach { canonicalizeMcpExampleDirectories(it, configDirectory) }
            else -> Unit
        }
    }

    // With configDirectory /cfg, "data/../examples" becomes "/cfg/examples". Absolute paths are
    // canonicalized too, which also resolves symlinks.
    private fun resolveMcpPath(path: String, configDirectory: File): String {
        // Blank values, placeholders and URLs are left untouched.
        if (path.isBlank() || '$' in path || URL_PATTERN.matches(path)) return path
        val file = File(path)
        return (if (file.isAbsolute) file else configDirectory.resolve(file)).canonicalPath
    }

    // Validates the serialized YAML of the given node, not the file on disk. An Invalid result
    // becomes one IllegalArgumentException whose message joins the errors line by line, with null
    // errors as empty lines.
    private fun validate(node: JsonNode) {
        val yaml = yamlMapper.writeValueAsString(node)
        // CONFIG_FILE_PATH is a process-wide property, so validation is serialized.
        val result = synchronized(validationLock) {
            val previous = System.getProperty("CONFIG_FILE_PATH")
            try {
                System.setProperty("CONFIG_FILE_PATH", canonicalConfig.path)
                validator.validate(yaml, canonicalConfig.toPath(), ConfigSchemaOutputFormat.LIST)
            } finally {
                // The earlier value is restored, or the property is cleared if there was none, so
                // the property looks the same afterwards as before.
                if (previous == null) {
                    System.clearProperty("CONFIG_FILE_PATH")
                } else {
                    System.setProperty("CONFIG_FILE_PATH", previous)
                }
            }
        }
        if (result is ConfigValidationResult.Invalid) {
            throw IllegalArgumentException(result.output.joinToString(System.lineSeparator()) { it.error.orEmpty() })
        }
    }

    // openApi is the live node inside root, so changing it edits the document directly. warning is
    // null unless components are shared.
    private data class ResolvedFilterTarget(
        val label: String,
        val openApi: ObjectNode,
        val warning: String?,
    )

    // Shared by all instances: one mapper, and one lock that serializes validation across every
    // editor in the process.
    private companion object {
        val yamlMapper = ObjectMapper(YAMLFactory())
        val validationLock = Any()
        val URL_PATTERN = Regex("^[A-Za-z][A-Za-z0-9+.-]*://.*")
    }
}
