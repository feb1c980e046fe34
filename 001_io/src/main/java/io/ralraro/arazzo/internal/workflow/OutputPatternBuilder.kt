/*
 * Builds example workflow inputs by generating a value from a nested pattern keyed by input name,
 * then branch, then step, and then writing each definition's defaults over the generated leaves.
 * Every input gets a "DEFAULT" branch with its full step pattern and one entry per branch with
 * only that branch's relevant steps. The defaults use the same name/branch/step/field paths, so
 * they land on the matching generated fields. The returned value is paired with one flat pattern
 * that merges all definitions.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.peekingIterator
import io.ralraro.arazzo.internal.update.UpdateContext
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.pattern.JSONObjectPattern

class OutputPatternBuilder(private val resolver: Resolver) {
    private val valueMatcher = ValueUpdater()

    /**
     * The branch key is the step, followed by "." and the action when the action is non-null and
     * non-blank. For example, step "pay" with action "retry" gives "pay.retry", and a blank action
     * gives "pay".
     */
    private fun WorkflowBranch.toQualifiedKey() = listOfNotNull(step, action?.takeIf { it.isNotBlank() }).joinToString(".")

    fun buildOutputPattern(
        definitions: List<WorkflowInputDefinition>,
        branchesByName: Map<String, List<WorkflowBranch>>
    ): GeneratedWorkflowInputs {
        val topLevelPattern = definitions.associate { definition ->
            val branches = branchesByName[definition.name].orEmpty()
            val branchPatterns = branches.associate { branch ->
                val relevantPattern = definition.pattern.filterKeys { it in branch.relevantSteps }
                branch.toQualifiedKey() to JSONObjectPattern(relevantPattern)
            }
            val defaultPattern = JSONObjectPattern(definition.pattern)
            // Branch entries are added after "DEFAULT", so a branch whose key is "DEFAULT"
            // replaces it, and branches that share a key keep only the last one.
            val patternsByBranch = mapOf("DEFAULT" to defaultPattern) + branchPatterns
            definition.name to JSONObjectPattern(patternsByBranch)
        }.let(::JSONObjectPattern)

        val generatedValue: io.ralraro.core.value.Value = topLevelPattern.generate(resolver)
        // Defaults are applied after generation so that they overwrite the generated values at
        // each name/branch/step/field path.
        val patternWithHints = definitions.fold(generatedValue) { currentValue, definition ->
            val branches = branchesByName[definition.name].orEmpty()
            val segmentMatchers = collectSegmentMatchers(definition, branches)
            segmentMatchers.fold(currentValue) { modifiedValue, matcher ->
                valueMatcher.setWithContext(modifiedValue, matcher)
            }
        }

        // Merging with + lets later definitions win on duplicate step keys, and reduce throws if
        // definitions is empty.
        val mergedPattern = definitions.map { it.pattern }.reduce { acc, pattern -> acc + pattern }.let(::JSONObjectPattern)
        return GeneratedWorkflowInputs(value = patternWithHints as JSONObjectValue, pattern = mergedPattern)
    }

    private fun collectSegmentMatchers(definition: WorkflowInputDefinition, branches: List<WorkflowBranch>): List<UpdateContext> {
        val baseDefaultMap = mapOf("DEFAULT" to definition.defaults)
        val branchDefaultsMap = branches.associate { branch ->
            val relevantDefaultValues = definition.defaults.filterKeys { it in branch.relevantSteps }
            branch.toQualifiedKey() to relevantDefaultValues
        }
        // Flattens the defaults into one update per leaf value. For example, field "id" of step
        // "s1" in branch "DEFAULT" of input "in" becomes the path in/DEFAULT/s1/id.
        return (baseDefaultMap + branchDefaultsMap).flatMap { (branch, stepValues) ->
            stepValues.flatMap { (step, fieldValues) ->
                fieldValues.map { (field, value) ->
                    val pathSegments = listOf(definition.name, branch, step, field)
                    val keySegments = pathSegments.map { key -> PointerSegment.KeySegment(key, key, key) }
                    UpdateContext(keySegments.iterator().peekingIterator(), value)
                }
            }
        }
    }
}
