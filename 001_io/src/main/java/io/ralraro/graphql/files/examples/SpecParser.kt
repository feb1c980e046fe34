package io.ralraro.graphql.files.examples

import io.ralraro.core.Feature
import io.ralraro.core.log.logger
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.mock.ScenarioStub
import java.io.File

/** One example read from an example directory, as the mock serves it. */
class GraphQLFeatureSource(val example: GraphQLExample) {
    fun toScenarioStub(): ScenarioStub = example.toScenarioStub()
}

/**
 * Reads the GraphQL examples of a directory (the directory itself, or a single example file).
 * A file that cannot be read as an example is reported and left out.
 */
class SpecParser(private val path: String, private val features: List<Feature>) {
    fun parse(): List<GraphQLFeatureSource> {
        val source = File(path)
        val files = if (source.isDirectory) source.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList() else listOf(source)
        return files.filter { GraphQLExample.isExampleFile(it) }.mapNotNull { file ->
            runCatching { GraphQLFeatureSource(GraphQLExample.parseExample(file)) }
                .onFailure { logger.log("Could not load the example ${file.path}: ${it.message}") }
                .getOrNull()
        }
    }
}
