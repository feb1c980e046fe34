/*
 * Produces collision-free names for example files and drives batch example conversion. The naming
 * helpers reserve candidates in caller-owned sets, appending _2, _3 and so on until one is free;
 * assignUniqueFileNames applies this per directory and also skips stems that already exist on
 * disk. readExampleFile checks a target file and captures a content hash before the deletion is
 * planned. convertExamples validates the request, runs the caller's convert callback for each
 * example, builds references from the successes and writes them through the workspace session. Any
 * failure after conversion marks every converted example as failed.
 */
package io.ralraro.studio.internal.core.studio.examples

import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.ExampleConversion
import io.ralraro.studio.internal.core.studio.dto.ExamplesConversionResponse
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.MutationPhase
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Naming and reading of example files for the example conversions.
 */
object ExampleConverter {
    // Shared external-example conversion helpers.

    fun sanitizeFileName(name: String, replacement: Char = '_'): String =
        name
            .replace(Regex("[^a-zA-Z0-9._-]"), { replacement.toString() })
            .replace(Regex("$replacement+"), replacement.toString())

    /**
     * Mutates used, so the returned name stays reserved for later calls. For example, with used =
     * {a, a_2}, "a" and "a_2" are rejected and "a_3" is added and returned.
     */
    fun reserveUniqueName(name: String, used: MutableSet<String>): String {
        if (used.add(name)) return name
        var index = 2
        var candidate = "${name}_$index"
        while (!used.add(candidate)) {
            // The pre-increment makes the second candidate _3, because the first candidate was
            // already _2.
            candidate = "${name}_${++index}"
        }
        return candidate
    }

    // Picks the first name that is free for every target and reserves it for all of them.
    fun <Target> reserveNameAcross(
        name: String,
        targets: Set<Target>,
        index: MutableMap<Target, MutableSet<String>>,
    ): String {
        // Attempt 0 tries the bare name, and attempt n tries name_(n+1), so the suffixes match
        // reserveUniqueName.
        var attempt = 0
        while (true) {
            val candidate = if (attempt == 0) name else "${name}_${attempt + 1}"
            // A target with no entry in index counts as free for every candidate.
            if (targets.none { target -> index[target]?.contains(candidate) == true }) {
                // Creates the target's set on first use so that the reservation is recorded for
                // each target.
                targets.forEach { target -> index.getOrPut(target) { linkedSetOf() }.add(candidate) }
                return candidate
            }
            attempt++
        }
    }

    /**
     * Only CreateFile mutations that have a parent directory are renamed; every other mutation is
     * returned unchanged and keeps its position.
     */
    fun assignUniqueFileNames(mutations: List<PlannedPhysicalMutation>): List<PlannedPhysicalMutation> {
        // Keyed by directory, so the same stem can be reused in different directories.
        val namesByDirectory = linkedMapOf<Path, MutableSet<String>>()
        return mutations.map { planned ->
            val create = planned.mutation as? FileMutation.CreateFile ?: return@map planned
            val parent = create.path.parent ?: return@map planned
            val used = namesByDirectory.getOrPut(parent) { linkedSetOf() }
            val stem = create.path.fileName.toString().removeSuffix(".json")
            // The returned stem is reserved even if a file with that name turns out to exist, so
            // the next call moves on to a higher suffix. For example, if x.json exists on disk,
            // "x" is reserved and then rejected, and "x_2" is chosen.
            var uniqueStem = reserveUniqueName(stem, used)
            while (Files.exists(parent.resolve("$uniqueStem.json"))) {
                uniqueStem = reserveUniqueName(stem, used)
            }
            val newPath = parent.resolve("$uniqueStem.json")
            planned.copy(mutation = create.copy(path = newPath))
        }
    }

    // Plans the deletion of an external example file, guarded by the SHA-256 hash of its current content.
    fun readExampleFile(file: File): EditResult<PlannedPhysicalMutation> {
        // Canonicalising resolves relative segments, so the planned deletion and the hash refer to
        // the resolved path.
        val canonical = file.canonicalFile
        if (!canonical.exists()) {
            return EditResult.failure(ErrorCode.NOT_FOUND, "File not found")
        }
        // Directories and files without a .json extension (matched case-insensitively) are
        // reported as NOT_FOUND, not as a separate error code.
        if (!canonical.isFile || !canonical.extension.equals("json", ignoreCase = true)) {
            return EditResult.failure(ErrorCode.NOT_FOUND, "Not a valid JSON example file")
        }

        return runCatching {
            Files.readAllBytes(canonical.toPath())
        }.fold(
            onSuccess = { bytes ->
                val fileHash = MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString("") { byte -> "%02x".format(byte) }
                EditResult.Success(
                    PlannedPhysicalMutation(
                        FileMutation.DeleteFile(canonical.toPath(), fileHash),
                        MutationPhase.AFTER_DOCUMENTS,
                    ),
                )
            },
            onFailure = { error ->
                EditResult.failure(
                    ErrorCode.NOT_FOUND,
                    error.message ?: "The external example could not be read",
                )
            },
        )
    }

    fun <T> convertExamples(
        examples: List<ExampleConversion>,
        resolved: WorkspaceSession,
        convert: (ExampleConversion) -> EditResult<T>,
        buildReferences: (List<ImportedExample<T>>) -> EditResult<ResolvedReferences>,
    ): ExamplesConversionResponse {
        // Validation throws before any conversion runs, so a rejected request has no side effects
        // here.
        if (examples.isEmpty() || examples.any { it.exampleId.isBlank() }) {
            throw ContractException("Example conversions are missing")
        }
        val seenIds = linkedSetOf<String>()
        // Stops at the first ID that is already in seenIds.
        if (examples.any { !seenIds.add(it.exampleId) }) {
            throw ContractException("Example IDs must be unique")
        }

        val imported = mutableListOf<ImportedExample<T>>()
        val failures = linkedMapOf<String, String>()
        examples.forEach { example ->
            try {
                when (val result = convert(example)) {
                    is EditResult.Success -> imported.add(ImportedExample(example.exampleId, result.value))
                    is EditResult.Failure -> failures[example.exampleId] = result.error.message
                }
            } catch (error: Exception) {
                failures[example.exampleId] = error.message ?: "Example conversion failed"
            }
        }
        // With no successes, buildReferences and writeChanges are never called.
        if (imported.isEmpty()) return conversionResponse(emptyList(), failures)

        val references = try {
            buildReferences(imported)
        } catch (error: Exception) {
            // The whole batch fails together: every converted example is given the same message.
            // Earlier per-example failures stay in the map.
            imported.forEach { example -> failures[example.exampleId] = error.message ?: "Example conversion failed" }
            return conversionResponse(emptyList(), failures)
        }

        return when (references) {
            is EditResult.Failure -> {
                imported.forEach { example -> failures[example.exampleId] = references.error.message }
                conversionResponse(emptyList(), failures)
            }
            is EditResult.Success -> when (val written = resolved.writeChanges(references.value)) {
                is EditResult.Failure -> {
                    imported.forEach { example -> failures[example.exampleId] = written.error.message }
                    conversionResponse(emptyList(), failures)
                }
                is EditResult.Success -> conversionResponse(
                    imported.map(ImportedExample<T>::exampleId),
                    failures,
                )
            }
        }
    }

    /**
     * The count equals the number of converted IDs and does not include failures.
     */
    private fun conversionResponse(converted: List<String>, failed: Map<String, String>): ExamplesConversionResponse =
        ExamplesConversionResponse(converted, failed, converted.size)
}
