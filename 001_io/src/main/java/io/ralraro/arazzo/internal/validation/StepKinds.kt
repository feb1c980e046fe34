package io.ralraro.arazzo.internal.validation

/**
 * Type labels for workflow and step sources.
 */
internal object StepKinds {
    /**
     * Declared const so the labels inline and can be used in annotations.
     */
    const val WORKFLOW_TYPE: String = "WORKFLOW"
    const val STEP_TYPE: String = "STEP"
}
