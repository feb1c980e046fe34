/*
 * Checks a JSON inputs document against a loaded Arazzo spec in three stages, and stops at the
 * first stage that fails. The first stage checks the top-level workflow keys and scenario shapes,
 * and the second checks each scenario name against steps, actions and expectations. The third
 * matches each workflow's per-scenario inputs against that workflow's input pattern. The third
 * stage's result is returned inside Success together with the built InputContexts, so a Success
 * outcome can still carry failures. The companion builds the validator from a file or from parsed
 * JSON and wraps read or parse errors as Failure outcomes.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.execution.Expectation
import io.ralraro.arazzo.internal.execution.InputContexts
import io.ralraro.arazzo.internal.parser.models.WorkflowObject
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.core.Result
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowInputValidator(private val spec: ArazzoSpecLoader, private val inputs: JSONObjectValue) {
    /**
     * With duplicate workflow ids, associateBy keeps the last workflow.
     */
    private val workflowsById: Map<String, WorkflowObject> = spec.spec.workflows.associateBy { it.workflowId }

    fun validate(): ValidationOutcome {
        val errors = validateWorkflowKeys()
        if (!errors.isSuccess()) return ValidationOutcome.Failure(errors)

        val scenarioErrors = validateAllScenarios()
        if (!scenarioErrors.isSuccess()) return ValidationOutcome.Failure(scenarioErrors)

        // InputContexts is built only after both structural stages pass, so it never sees unknown
        // workflows or malformed scenarios.
        val inputContexts = InputContexts(inputs.jsonObject)
        val result = validateAllCriteria(inputContexts)
        return ValidationOutcome.Success(inputContexts, result)
    }

    private fun validateWorkflowKeys(): Result {
        val failures = inputs.jsonObject.mapNotNull { (workflowId, value) -> validateWorkflowEntry(workflowId, value) }
        return io.ralraro.core.Result.fromResults(failures)
    }

    private fun validateWorkflowEntry(workflowId: String, value: Any?): Result? {
        // The top-level "DEFAULT" key is exempt from the lookup. For example, a key "orders" that
        // no workflow declares fails here before its value is inspected.
        val missingWorkflow = workflowId != "DEFAULT" && workflowsById.containsKey(workflowId).not()
        if (missingWorkflow) return failure("Unknown workflow '$workflowId'.").breadCrumb(workflowId).breadCrumb(INPUT_CRUMB)

        val isValidObject = value is JSONObjectValue
        if (isValidObject.not()) return failure("Workflow '$workflowId' must be a JSON object.").breadCrumb(workflowId).breadCrumb(INPUT_CRUMB)
        // A top-level DEFAULT only has to be an object, and its keys are not checked as scenarios.
        if (workflowId == "DEFAULT") return Result.Success()

        // The $failureMessage key is removed so that it is never treated as a scenario.
        val scenarios = (value as JSONObjectValue).withoutFailureMessage()

        // The unknown-workflow check above guarantees the key exists, so getValue cannot throw
        // here.
        val missingScenarioKey = isMissingDefaultScenario(workflowsById.getValue(workflowId), scenarios)
        if (missingScenarioKey) return failure("""
            |Missing scenario 'DEFAULT' under workflow '$workflowId', Did you mean to define inputs under 'DEFAULT' scenario?
            |Expected format:
            |{
            |  "<workflowId>": {
            |    "DEFAULT": { // Default scenario
            |       // inputs here
            |    },
            |    "<scenarioId>": { // Additional optional scenarios 
            |       // inputs here, will be merged with 'DEFAULT' scenario inputs
            |    }
            |  }
            |}
            """.trimMargin()).breadCrumb(workflowId).breadCrumb(INPUT_CRUMB)

        // For example, {"DEFAULT": {}, "s1": 5} reports only "s1", with breadcrumbs for the
        // scenario, the workflow and INPUT.
        val scenarioFailures = scenarios.mapNotNull { (scenario, scenarioValue) ->
            if (scenarioValue is JSONObjectValue) null else failure("Scenario '$scenario' in '$workflowId' must be a JSON object.").breadCrumb(scenario).breadCrumb(workflowId).breadCrumb(INPUT_CRUMB)
        }
        return io.ralraro.core.Result.fromResults(scenarioFailures)
    }

    private fun validateAllScenarios(): Result {
        val failures = inputs.jsonObject.flatMap { (workflowId, value) ->
            if (workflowId == "DEFAULT") return@flatMap emptyList()
            validateWorkflowScenarios(workflowId, value)
        }
        return io.ralraro.core.Result.fromResults(failures)
    }

    private fun validateWorkflowScenarios(workflowId: String, value: Any?): List<Result> {
        // Unknown workflows add nothing here because the first stage has already reported them.
        val workflow = workflowsById[workflowId] ?: return emptyList()
        val scenarios = (value as? JSONObjectValue)?.jsonObject ?: emptyMap()
        // DEFAULT and $failureMessage are reserved keys and are not validated as scenario names.
        return scenarios.keys.filterNot { it == "DEFAULT" || it == FAILURE_MESSAGE_KEY }.map { scenario ->
            validateScenarioName(workflow, scenario).breadCrumb(scenario).breadCrumb(workflowId).breadCrumb(INPUT_CRUMB)
        }
    }

    // Scenario names take the form stepId, stepId.actionId, stepId.expectation or stepId.actionId.expectation
    private fun validateScenarioName(workflow: WorkflowObject, scenario: String): Result {
        // The name is split on every dot. So "login" has one part, "login.x" has two parts, and
        // any name with four or more parts is invalid.
        val parts = scenario.split('.')
        return when (parts.size) {
            1 -> if (workflow.steps.any { it.stepId == parts[0] }) Result.Success() else failure("Unknown step id '${parts[0]}'.")
            // An expectation match (case-insensitive) is tried before action ids, so a two-part
            // name whose second part equals an expectation name is never checked as an action.
            2 -> if (isExpectationName(parts[1])) {
                if (workflow.steps.any { it.stepId == parts[0] }) Result.Success() else failure("Unknown step id '${parts[0]}'.")
            } else {
                val actionIds = actionIdsOfStep(workflow, parts[0])
                if (actionIds.contains(parts[1])) Result.Success() else failure("Unknown action id '${parts[1]}' in step '${parts[0]}'.")
            }
            // The three checks run in order (expectation, step, action), and only the first one
            // that fails is reported.
            3 -> when {
                isExpectationName(parts[2]).not() -> failure("Unknown expectation '${parts[2]}'. Expected one of: ${Expectation.entries.joinToString(", ")}.")
                workflow.steps.none { it.stepId == parts[0] } -> failure("Unknown step id '${parts[0]}'.")
                actionIdsOfStep(workflow, parts[0]).contains(parts[1]).not() -> failure("Unknown action id '${parts[1]}' in step '${parts[0]}'.")
                else -> Result.Success()
            }
            else -> failure("Invalid scenario name '$scenario'.")
        }
    }

    /**
     * The action ids are the names of the step's success actions and failure actions, both
     * resolved against the spec. For an unknown step the set is empty, so every action id fails.
     */
    private fun actionIdsOfStep(workflow: WorkflowObject, stepId: String): Set<String> {
        val step = workflow.steps.find { it.stepId == stepId } ?: return emptySet()
        return (step.resolveSuccessActions(spec.spec) + step.resolveFailureActions(spec.spec)).map { it.name }.toSet()
    }

    private fun isExpectationName(name: String): Boolean = Expectation.entries.any { it.name.equals(name, ignoreCase = true) }
    /**
     * DEFAULT counts as missing only if it is absent or null and at least one of two things holds.
     * Either some key equals a declared input name, or some value is not an object. For example,
     * when the workflow declares input "username", {"username": "a"} returns true. {"login": {}}
     * returns false, so scenarios without DEFAULT are accepted.
     */
    private fun isMissingDefaultScenario(workflow: WorkflowObject, scenarios: Map<String, Value?>): Boolean {
        if (scenarios["DEFAULT"] != null) return false
        val scenarioNamesMatchActionNames = scenarios.keys.any { declaredInputNames(workflow).contains(it) }
        val allScenariosAreObjects = scenarios.values.all { it is JSONObjectValue }

        if (scenarioNamesMatchActionNames || allScenariosAreObjects.not()) return true

        return false
    }

    private fun declaredInputNames(workflow: WorkflowObject): Set<String> {
        val inputsObject = workflow.inputs ?: return emptySet()
        // Input property keys are passed through withoutOptionality so they can be compared with
        // the plain keys a user writes. A missing inputs object or missing properties map yields
        // an empty set.
        return (inputsObject.properties?.keys ?: return emptySet()).map { withoutOptionality(it) }.toSet()
    }

    /**
     * For each workflow in the built specification, every context from contextsFor is matched
     * against that workflow's input pattern and resolver. Each failure is tagged with the context
     * name, the workflow id and INPUT. The results are merged per workflow and then across
     * workflows.
     */
    private fun validateAllCriteria(inputContexts: InputContexts): Result =
        spec.toSpecification().steps.map { arazzoWorkflow ->
            Result.fromResults(inputContexts.contextsFor(arazzoWorkflow.workflowId).map { sample ->
                arazzoWorkflow.inputs.matches(JSONObjectValue(sample.inputsFor(arazzoWorkflow.workflowId)), arazzoWorkflow.resolver).breadCrumb(sample.contextName).breadCrumb(arazzoWorkflow.workflowId).breadCrumb(INPUT_CRUMB)
            }.toList())
        }.let(Result.Companion::fromResults)

    private fun failure(message: String): Result.Failure = Result.Failure(message)

    private fun JSONObjectValue.withoutFailureMessage(): Map<String, Value?> = jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY }

    companion object Factory {
        private const val INPUT_CRUMB = "INPUT"
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        /**
         * Each of three problems returns a Failure before any validation runs: a missing file,
         * unparseable JSON (reported with the exception message) and a root that is not an object.
         */
        fun fromFile(spec: ArazzoSpecLoader, inputFile: File): ValidationOutcome {
            if (inputFile.exists().not()) return ValidationOutcome.Failure(
                Result.Failure("Input file not found at ${inputFile.absolutePath}").breadCrumb(INPUT_CRUMB)
            )

            // The return inside getOrElse is non-local, so it exits fromFile directly with the
            // parse failure.
            val inputFileJson = runCatching { parsedJSON(inputFile.readText()) }.getOrElse {
                return ValidationOutcome.Failure(Result.Failure(it.message ?: "Invalid input file").breadCrumb(INPUT_CRUMB))
            }
            if (inputFileJson !is JSONObjectValue) return ValidationOutcome.Failure(
                Result.Failure("Input file must be a JSON object.").breadCrumb(INPUT_CRUMB)
            )

            return fromJson(spec, inputFileJson)
        }

        fun fromJson(spec: ArazzoSpecLoader, inputs: JSONObjectValue): ValidationOutcome {
            return WorkflowInputValidator(spec, inputs).validate()
        }

        /**
         * The spec is read from arazzoFile, and only the outcome's validationResult is returned,
         * without the input contexts.
         */
        fun validateAgainstFile(arazzoFile: File, inputs: JSONObjectValue): Result {
            val spec = ArazzoSpecLoader.read(arazzoFile)
            return fromJson(spec, inputs).validationResult
        }
    }
}
