/*
 * Turns schema examples, each paired with an optional result, into example-generation candidates.
 * Examples are grouped by their discriminator name, or by schema name when they have none. Each
 * group is then expanded depending on whether the feature lists discriminator values for that
 * group. When it does, examples of unlisted schemas that lack a result are dropped, each listed
 * value without an example gets a candidate with no file, and the output is sorted by pattern
 * name.
 */
package io.ralraro.openapi.example.fix

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.examples.server.SchemaExample

fun generateCandidates(
    feature: Feature,
    examples: List<Pair<SchemaExample, Result?>>,
): List<SchemaExampleGenerationCandidate> {
    return examples.groupBy { it.first.discriminatorBasedOn ?: it.first.schemaBasedOn }.flatMap { (discriminator, group) ->
        candidatesForDiscriminatorGroup(group, feature, discriminator)
    }
}

private fun candidatesForDiscriminatorGroup(
    group: List<Pair<SchemaExample, Result?>>,
    feature: Feature,
    discriminator: String,
): List<SchemaExampleGenerationCandidate> {
    val schemaNames = group.map { it.first.schemaBasedOn }.toSet()
    val possibleDiscriminatorValues = feature.getAllDiscriminatorValuesIfExists(discriminator)

    return when {
        // With no discriminator values, an example keeps its schema name only when the group holds
        // more than one example, so a lone example gets a null patternName.
        possibleDiscriminatorValues.isEmpty() -> candidatesWithKeyFunction(group) { example ->
            sharedSchemaNameIfAmbiguous(group, example)
        }
        else -> {
            val missingSchemas = possibleDiscriminatorValues - schemaNames
            // An example that has a result is kept even when its schema is not a listed value, and
            // its patternName then becomes null.
            val filteredExamples = group.filterNot { (example, result) ->
                result == null && example.schemaBasedOn !in possibleDiscriminatorValues
            }

            (candidatesWithKeyFunction(filteredExamples) { example ->
                schemaNameIfInSet(possibleDiscriminatorValues, example)
            } + candidatesFromSchemaNames(missingSchemas, discriminator)).sortedBy { it.patternName }
        }
    }
}

private fun candidatesFromSchemaNames(
    schemaNames: Set<String>,
    groupPatternName: String,
): List<SchemaExampleGenerationCandidate> {
    return schemaNames.map { schemaName ->
        SchemaExampleGenerationCandidate(
            groupPatternName = groupPatternName,
            patternName = schemaName,
            existingExampleFile = null,
        )
    }
}

private fun candidatesWithKeyFunction(
    examples: List<Pair<SchemaExample, Result?>>,
    keyFunction: (SchemaExample) -> String?,
): List<SchemaExampleGenerationCandidate> {
    // The example's file is carried over only when the example has a result; otherwise the
    // candidate has no file.
    return examples.map { (example, result) ->
        SchemaExampleGenerationCandidate(
            groupPatternName = example.discriminatorBasedOn ?: example.schemaBasedOn,
            patternName = keyFunction(example),
            existingExampleFile = example.file.takeIf { result != null },
        )
    }
}

private fun sharedSchemaNameIfAmbiguous(
    examples: List<Pair<SchemaExample, Result?>>,
    example: SchemaExample,
): String? {
    return example.schemaBasedOn.takeIf { examples.size > 1 }
}

private fun schemaNameIfInSet(
    allowedSchemaNames: Set<String>,
    example: SchemaExample,
): String? {
    return example.schemaBasedOn.takeIf { it in allowedSchemaNames }
}
