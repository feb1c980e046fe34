/*
 * Logs a warning report for groups of examples that would match the same incoming request. report
 * prints a fixed header, then groups the sets by their first example's verbose description, sorts
 * and numbers those keys, and numbers each set beneath its key as a group. Each group prints
 * header comments chosen by the group's strictest match type; groups that are not EQUAL_VALUE also
 * get the resolved request values. Every group then lists each source with its own values and
 * closes with a question. Nesting comes from the withIndentation calls, and boundary separates the
 * blocks.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.log.logger
import io.ralraro.openapi.competing.ExampleMetadata.EQUAL_VALUE

class CompetingExampleReporter(private val key: String) {
    fun report(groups: List<CompetingExampleSet>) {
        logHeader()
        logGroups(groups)
    }

    private fun logHeader() {
        logger.log("\n$key: Competing requests detected in the given examples")
        logger.withIndentation(2) {
            logger.log("This may have consequences")
            logger.withIndentation(2) {
                logger.log("- Ralraro stub server will pick any one example which matches the incoming request to serve its response and ignore the other examples")
                logger.log("- The user may not even realise that there are multiple examples matching the incoming request. Thus, the response from Ralraro stub may not be the one that the user expects, resulting in confusion")
            }
        }
    }


    private fun logGroups(groups: List<CompetingExampleSet>) {
        // Sorting the keys makes the numbering independent of input order; for example, keys "b"
        // and "a" print as "1. a" and "2. b", while sets under one key keep their input order.
        groups.groupBy { it.firstKey }.let { groupedExamples ->
            groupedExamples.keys.sorted().forEachIndexed { exampleIndex, exampleKey ->
                logger.withIndentation(2) {
                    logExample(exampleIndex, exampleKey, groupedExamples)
                }
            }
        }
    }

    private fun logExample(
        exampleIndex: Int,
        exampleKey: String,
        groupedExamples: Map<String, List<CompetingExampleSet>>
    ) {
        logger.boundary()
        logger.log("${exampleIndex + 1}. $exampleKey")
        // exampleKey is always one of the map's own keys, so this lookup finds a list.
        groupedExamples[exampleKey]?.forEachIndexed { groupIndex, group ->
            logger.withIndentation(4) {
                logGroupEntry(groupIndex, group)
            }
        }
    }

    private fun logGroupEntry(groupIndex: Int, group: CompetingExampleSet) {
        logger.boundary()
        logger.log("Group ${groupIndex + 1}:")
        logger.withIndentation(4) {
            logGroupDetails(group)
        }
    }

    private fun logGroupDetails(group: CompetingExampleSet) {
        logger.boundary()
        val groupInfo = group.competingInfos
        val (firstComment, secondComment) = groupInfo.commentHeaders()
        logger.log(firstComment)
        // EQUAL_VALUE groups skip the resolved values and the second header, which is an empty
        // string for that type.
        if (groupInfo.matchTypeOf() != EQUAL_VALUE) {
            logger.withIndentation(6) {
                logValues(groupInfo)
            }
            logger.boundary()
            logger.log(secondComment)
        }
        logger.withIndentation(2) {
            logExampleSources(groupInfo, group)
        }
        logger.boundary()
        logger.log("Which example should Ralraro pick to send the response?")
    }

    private fun logExampleSources(
        groupInfo: List<CompetingInfo>,
        group: CompetingExampleSet
    ) {
        // Spacing differs by match type: identical examples get one boundary before the whole
        // source list, while other groups get a boundary before each source.
        if (groupInfo.matchTypeOf() == EQUAL_VALUE) {
            logger.boundary()
        }
        group.sortedSourceNames.forEach { sourceName ->
            if (groupInfo.matchTypeOf() != EQUAL_VALUE) {
                logger.boundary()
            }
            logger.log("- $sourceName")
            logger.withIndentation(4) {
                logValuesFor(groupInfo, sourceName)
            }
        }
    }

    private fun logValuesFor(
        groupInfo: List<CompetingInfo>,
        sourceName: String
    ) {
        // Only entries whose sources list contains this name contribute, so a source can print no
        // values.
        groupInfo.valuesFor(sourceName).forEach { (key, value) ->
            logger.log("- $key: ${value.toStringLiteral()}")
        }
    }

    private fun logValues(groupInfo: List<CompetingInfo>) {
        groupInfo.resolvedValues().forEach { (key, value) ->
            logger.log("- $key: ${value.toStringLiteral()}")
        }
    }
}
