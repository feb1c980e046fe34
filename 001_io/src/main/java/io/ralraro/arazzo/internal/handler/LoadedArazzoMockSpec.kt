/*
 * Loads an Arazzo spec together with its input file into one value that holds the parsed spec, its
 * action group and the generated step examples. load validates the spec path, then finds the input
 * file, then loads and validates the spec against that input. After that it converts the spec and
 * generates examples from the same input file. Any failed check throws ContractException.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.examples.ExampleGenerator
import io.ralraro.arazzo.internal.examples.StepExample
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.core.pattern.ContractException
import java.io.File

data class LoadedArazzoMockSpec(
    val id: String,
    val specFile: File,
    val inputFile: File,
    val displayName: String,
    val feature: ActionGroup,
    val specification: ArazzoSpecLoader,
    val examples: List<StepExample<ArazzoStep>>
) {
    companion object {
        fun load(specFile: File, inputFile: File? = null): LoadedArazzoMockSpec {
            // Canonicalising first gives the same id to one file reached by different relative
            // paths.
            val canonicalSpecFile = validateSpecFile(specFile)
            val resolvedInputFile = resolveInputFile(canonicalSpecFile, inputFile)
            val specification = ArazzoSpecLoader.factory.loadValidated(
                file = canonicalSpecFile,
                settings = ArazzoSettings(),
                customValidatorFile = resolvedInputFile
            )
            val feature = specification.toSpecification()
            val examples = ExampleGenerator(arazzoSpec = feature, inputFile = resolvedInputFile).generateExamples()
            return LoadedArazzoMockSpec(
                id = canonicalSpecFile.canonicalPath,
                specFile = canonicalSpecFile,
                inputFile = resolvedInputFile.canonicalFile,
                displayName = canonicalSpecFile.nameWithoutExtension,
                feature = feature,
                specification = specification,
                examples = examples
            )
        }

        fun validateSpecFile(specFile: File): File {
            // The checks run in order: existence, then regular file, then readable, then file
            // name. The first one that fails decides the message.
            val canonical = specFile.canonicalFile
            if (!canonical.exists()) throw ContractException("Arazzo Spec file not found at ${canonical.absolutePath}")
            if (!canonical.isFile) throw ContractException("Arazzo Spec file is not a file at ${canonical.absolutePath}")
            if (!canonical.canRead()) throw ContractException("Arazzo Spec file is not readable at ${canonical.absolutePath}")
            // This is a suffix test on the whole path, so a name such as "orders.arazzo.yaml"
            // passes as well.
            if (!canonical.path.endsWith("arazzo.json") && !canonical.path.endsWith("arazzo.yaml") && !canonical.path.endsWith("arazzo.yml")) {
                throw ContractException("Arazzo Spec file does not end with arazzo json or yaml at ${canonical.absolutePath}")
            }
            return canonical
        }

        fun resolveInputFile(specFile: File, inputFile: File?): File {
            // With no input file given, it takes the sibling file named stem + "_input.json". For
            // "orders.arazzo.yaml" that is "orders.arazzo_input.json". Only existence is checked
            // here.
            val input = inputFile ?: specFile.resolveSibling(specFile.nameWithoutExtension + "_input.json")
            if (!input.exists()) throw ContractException("Input file not found at ${input.canonicalPath}")
            return input.canonicalFile
        }
    }
}
