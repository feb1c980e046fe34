package io.ralraro.studio.internal.core.studio.config.editor

import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.config.v3.RefOrValue
import io.ralraro.core.config.v3.components.services.Definition
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import io.ralraro.core.config.v3.components.sources.SourceV3
import java.io.File

/**
 * Finds and adds specification entries in the definitions of a V3 service. A definition's specs
 * are paths relative to its source directory, which is itself relative to the config file's folder;
 * git sources hold no local files and never match.
 */
internal class DefinitionResolver(
    private val resolver: RalraroConfigV3Resolver,
    private val configFile: File,
) {
    private val configDirectory: File get() = configFile.absoluteFile.parentFile

    /** The spec entry of [definitions] that names [file], if any. */
    fun findDefinition(definitions: List<Definition>, file: File): SpecificationDefinition? {
        val target = file.canonicalFile
        return definitions.firstNotNullOfOrNull { definition ->
            val directory = sourceDirectory(definition) ?: return@firstNotNullOfOrNull null
            definition.definition.specs.firstOrNull { File(directory, it.path).canonicalFile == target }
        }
    }

    /**
     * The alternate lookup: a spec path read against the config file's folder instead of its
     * source directory (how entries written before sources had directories point at files).
     */
    fun findAltDefinition(definitions: List<Definition>, file: File): SpecificationDefinition? {
        val target = file.canonicalFile
        return definitions.firstNotNullOfOrNull { definition ->
            if (isGitSource(definition)) return@firstNotNullOfOrNull null
            definition.definition.specs.firstOrNull { File(configDirectory, it.path).canonicalFile == target }
        }
    }

    /**
     * The definitions with [file] in them, and the spec id that names it. An entry already naming
     * the file (directly or through the alternate lookup) is kept, and given an id when it has none;
     * otherwise the file is added to the first file-system definition whose directory holds it, or
     * to a new definition rooted at the config file's folder. New ids are unique across
     * [allDefinitions] and [definitions].
     */
    fun resolve(definitions: List<Definition>, file: File, allDefinitions: List<Definition> = emptyList()): DefinitionResult {
        val target = file.canonicalFile
        val takenIds = (allDefinitions + definitions).flatMap { it.definition.specs }.mapNotNull { it.specificationId }.toSet()

        definitions.forEachIndexed { index, definition ->
            if (isGitSource(definition)) return@forEachIndexed
            val directory = sourceDirectory(definition)
            val specIndex = definition.definition.specs.indexOfFirst { spec ->
                (directory != null && File(directory, spec.path).canonicalFile == target) ||
                    File(configDirectory, spec.path).canonicalFile == target
            }
            if (specIndex < 0) return@forEachIndexed
            val spec = definition.definition.specs[specIndex]
            spec.specificationId?.let { return DefinitionResult(definitions, it) }
            // The matched path is rewritten relative to the source directory, with a new id.
            val id = uniqueId(target, takenIds)
            val path = relativePath(target, directory ?: configDirectory)
            val updated = definition.withSpecs(definition.definition.specs.mapIndexed { i, existing ->
                if (i == specIndex) objectSpec(id, path) else existing
            })
            return DefinitionResult(definitions.mapIndexed { i, it -> if (i == index) updated else it }, id)
        }

        val id = uniqueId(target, takenIds)
        val containingIndex = definitions.indexOfFirst { definition ->
            sourceDirectory(definition)?.let { target.startsWith(it.canonicalFile) } == true
        }
        if (containingIndex >= 0) {
            val definition = definitions[containingIndex]
            val spec = objectSpec(id, relativePath(target, sourceDirectory(definition)!!))
            val updated = definition.withSpecs(definition.definition.specs + spec)
            return DefinitionResult(definitions.mapIndexed { i, it -> if (i == containingIndex) updated else it }, id)
        }
        return DefinitionResult(definitions + Definition(newDefinitionValue(id, target)), id)
    }

    /** A spec id for a new entry of [file], and the definition value that holds it alone. */
    fun resolveSpecId(file: File): Pair<String, Definition.Value> {
        val target = file.canonicalFile
        val id = uniqueId(target, emptySet())
        return id to newDefinitionValue(id, target)
    }

    private fun newDefinitionValue(id: String, target: File): Definition.Value =
        Definition.Value(
            source = RefOrValue.Value(SourceV3(filesystem = SourceV3.FileSystem("."))),
            specs = listOf(objectSpec(id, relativePath(target, configDirectory)))
        )

    private fun sourceDirectory(definition: Definition): File? {
        val source = runCatching { resolver.resolveElseThrow(definition.definition.source, SourceV3::class.java) }.getOrNull()
            ?: return null
        val directory = source.filesystem?.directory ?: return null
        val dir = File(directory)
        return if (dir.isAbsolute) dir else File(configDirectory, directory)
    }

    private fun isGitSource(definition: Definition): Boolean {
        val source = runCatching { resolver.resolveElseThrow(definition.definition.source, SourceV3::class.java) }.getOrNull()
        return source != null && source.filesystem == null
    }

    private fun Definition.withSpecs(specs: List<SpecificationDefinition>): Definition =
        copy(definition = definition.copy(specs = specs))

    private fun objectSpec(id: String, path: String): SpecificationDefinition =
        SpecificationDefinition.ObjectValue(SpecificationDefinition.Specification(id = id, path = path))

    private fun relativePath(target: File, directory: File): String =
        runCatching { directory.canonicalFile.toPath().relativize(target.toPath()).toString() }
            .getOrDefault(target.path).replace('\\', '/')

    /** The file name without extension, with -2, -3 ... added while the id is taken. */
    private fun uniqueId(target: File, taken: Set<String>): String {
        val base = target.nameWithoutExtension.ifBlank { "spec" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { it !in taken }
    }
}
