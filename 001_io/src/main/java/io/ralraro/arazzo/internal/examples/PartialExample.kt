package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.step.ArazzoStep

/**
 * Example data gathered for one step while a workflow is walked; each protocol keeps its own
 * request/response form and turns it into step examples at the end.
 */
interface PartialExample<out T : ArazzoStep> {
    val step: T
    val contextName: String

    /**
     * Steps the example belongs to; an async example can span a send and a receive step.
     */
    val stepIds: List<String>
        get() = listOf(step.stepId)

    fun toExamples(name: String): List<StepExample<T>>
}
