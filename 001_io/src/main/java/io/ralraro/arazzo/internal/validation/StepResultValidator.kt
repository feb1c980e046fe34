/*
 * Checks an Arazzo workflow step that targets an OpenAPI operation against that operation's
 * request and response contracts. At construction the class resolves the step's HTTP scenario,
 * maps its security schemes to auth parameter names, and selects the scenarios that satisfy the
 * combined success criteria; the check methods then only read these three values. Request-side
 * checks split step parameters into auth and non-auth sets by location and match them, the body
 * and the security inputs against the request pattern. Criteria and action checks evaluate
 * combined criteria against each selected scenario's response pattern, and a check passes as soon
 * as one scenario passes. resolveNext turns output expressions into response sub-patterns stored
 * in the context for later steps.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.auth.JitSecuritySelector
import io.ralraro.arazzo.internal.auth.SecuritySelection
import io.ralraro.arazzo.internal.conversion.mapResults
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.candidate.ConditionCandidates
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaCombiner
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.StepContext
import io.ralraro.arazzo.internal.step.buildStep
import io.ralraro.arazzo.internal.step.responsePattern
import io.ralraro.arazzo.internal.step.toExpressionName
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.arazzo.internal.workflow.ParameterPattern
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.utilities.mapZip

/**
 * Every check returns a Result tagged with breadcrumbs rather than throwing. resolveNext is the
 * exception: it throws ContractException when outputs cannot be resolved.
 */
internal class StepResultValidator(
    override val step: StepContext,
    private val authResolver: ArazzoSettings,
    private val workflowContext: ArazzoWorkflow,
    private val criteriaConfig: ConditionResolver = ConditionResolver(),
) : StepValidator {
    /**
     * Computed once per instance, so every check sees the same request scenario.
     */
    private val httpScenario = step.apiData.resolveScenario(step)
    /**
     * Holds the name and location of each auth parameter; nonAuthParameters and
     * authParametersByLocation split step parameters using it.
     */
    private val securitySchemes = SecuritySchemeMapper.toAuthParams(httpScenario.httpRequestPattern.securitySchemes)
    /**
     * Only `.success` of this selection is read, by checkParameters, checkSuccess, checkNext and
     * resolveNext.
     */
    private val scenarios = step.apiData.selectScenarios(step, CriteriaCombiner.combineAll(step.successCriteria), criteriaConfig)

    /**
     * validateParameterBindings runs before the other parameter checks, and its result is added
     * last to the combined PARAMETER result.
     */
    override fun checkStepOutputs(context: ValidationContext): Result {
        val bindingsResult = validateParameterBindings()
        return Result.fromResults(
            listOf(
                validateParameterTypes(),
                validatePath(context),
                validateQuery(context),
                validateHeaders(context),
                bindingsResult,
            )
        ).breadCrumb("PARAMETER")
    }

    /**
     * Each security scheme becomes one map of expected auth parameters. For example, a bearer
     * scheme plus a header API key named X-Key gives two maps, {Authorization} and {X-Key}. All of
     * them are checked against the step's auth parameters from headers and query, and the
     * per-scheme results are combined with toResultIfAnyWithCauses.
     */
    override fun checkCriteria(context: ValidationContext): Result {
        val authPatterns = httpScenario.httpRequestPattern.securitySchemes.securityPatterns()
        val actualValues = authParametersByLocation(ParameterLocation.HEADER) + authParametersByLocation(ParameterLocation.QUERY)
        return Results(
            authPatterns.mapResults { authValues ->
                validateAuthInputs(context, authValues, actualValues)
            }
        ).toResultIfAnyWithCauses()
    }

    /**
     * A body whose payload is null is treated the same as no body at all.
     */
    override fun checkPayload(context: ValidationContext): Result {
        val body = step.requestBody
        return when (httpScenario.httpRequestPattern.body) {
            is NoBodyPattern -> when (body) {
                // The pattern forbids a body, so only a step without one passes.
                null -> Result.Success()
                else -> Result.Failure("Expected no request body")
                    .breadCrumb("REQUEST_BODY.PAYLOAD")
            }
            else -> when (val payload = body?.payload) {
                // A payload is required unless the pattern is an OptionalBodyPattern.
                null -> when (httpScenario.httpRequestPattern.body) {
                    is OptionalBodyPattern -> Result.Success()
                    else -> Result.Failure(
                        "Expected request body payload"
                    ).breadCrumb("REQUEST_BODY.PAYLOAD")
                }

                else -> context.matchValue(payload, httpScenario.httpRequestPattern.body)
                    .breadCrumb("REQUEST_BODY.PAYLOAD")
            }
        }
    }

    /**
     * Exceptions thrown while evaluating the success criteria become failures, so this check
     * reports them instead of aborting.
     */
    override fun checkParameters(context: ValidationContext): Result {
        val result = runCatching {
            validateCriteria(scenarios.success, step.successCriteria, context)
        }.getOrElse { it.toFailure() }

        return result.breadCrumb("SUCCESS-CRITERIA")
    }

    /**
     * Each onSuccess action's own criteria are checked against the scenarios that met the success
     * criteria, and failures are tagged with the action name.
     */
    override fun checkSuccess(context: ValidationContext): Result {
        return Result.fromResults(
            step.onSuccess.mapResults(
                { action, result -> result.breadCrumb("ON-SUCCESS.${action.name}") },
            ) { action -> validateCriteria(scenarios.success, action.criteria, context) }
        )
    }

    /**
     * Without onFailure actions, the scenario selection below is skipped entirely.
     */
    override fun checkFailure(context: ValidationContext): Result {
        if (step.onFailure.isEmpty()) return Result.Success()

        // onFailure actions are checked against the scenarios that do not satisfy the success criteria
        val failureScenarios = runCatching {
            // The inverse of the combined success criteria picks the responses that fail them. A
            // selection error returns at once as an ON-FAILURE failure.
            val negatedCriteria = CriteriaCombiner.combineAll(step.successCriteria).inverse()
            step.apiData.selectScenarios(step, negatedCriteria, criteriaConfig)
        }.getOrElse { return it.toFailure().breadCrumb("ON-FAILURE") }

        return Result.fromResults(
            step.onFailure.mapResults(
                { action, result -> result.breadCrumb("ON-FAILURE.${action.name}") },
            ) { action -> validateCriteria(failureScenarios.success, action.criteria, context) }
        )
    }

    /**
     * Outputs not recorded in the context default to all declared outputs. Only those feed the
     * presence check, and one passing scenario is enough.
     */
    override fun checkNext(context: ValidationContext): Result {
        val usedOutputs = context.valuesOrDefault(step.stepId, step.outputs.keys)

        return scenarios.success.mapResults { scenario ->
            validateOptionalOutputs(usedOutputs, scenario)
        }.aggregateResults("Output validation failed")
    }

    /**
     * For each success scenario the outputs are folded into the context one by one. The first
     * scenario that resolves every output wins, so a step whose 200 response has the field while
     * its 404 does not still resolves through the 200 scenario.
     */
    override fun resolveNext(context: ValidationContext): ValidationContext {
        val outcomes = scenarios.success.map { scenario ->
            scenario to runCatching {
                val responsePattern = scenario.httpResponsePattern.responsePattern(scenario.resolver)

                step.outputs.toArazzoExpressions().entries.fold(context) { currentCtx, (name, expression) ->
                    runCatching {
                        val resolvedPattern =
                            pathResolver.resolvePath(responsePattern, scenario.resolver, expression.strip())
                        // Later steps look up the pattern under the key
                        // steps.<stepId>.outputs.<name>.
                        currentCtx.withPattern("steps.${step.stepId}.outputs.$name", resolvedPattern)
                    }.getOrElse {
                        throw it.outputError(name, expression.expression)
                    }
                }
            }
        }

        // The first scenario that resolves every output provides the resulting context
        outcomes.firstOrNull { it.second.isSuccess }?.second?.getOrThrow()?.let { return it }

        // The scenario is kept next to its exception so the combined report can describe each
        // scenario separately.
        val failures = outcomes.mapNotNull { (scenario, outcome) -> outcome.exceptionOrNull()?.let { scenario to it } }
        // A single failure is rethrown unchanged to keep its specific message. With no success
        // scenarios the list is empty, and the combined exception reports that 0 scenarios were
        // evaluated.
        if (failures.size == 1) throw failures.single().second
        val allFailures = failures.joinToString("\n\n") { (scenario, exception) ->
            exception.toFailure().describeScenario(scenario)
        }

        throw ContractException(
            """
            |Could not resolve one or more outputs from step '${step.stepId}'.
            |Evaluated ${failures.size} scenarios:
            |
            |$allFailures
            """.trimMargin(),
            "OUTPUTS"
        )
    }

    /**
     * Wraps the cause and sets the breadcrumb to OUTPUTS.<name>, so the report points at the one
     * output that failed.
     */
    private fun Throwable.outputError(name: String, expression: String?) = ContractException(
        """
        |Could not resolve output '$name' for step '${step.stepId}'.
        |
        |Expression: $expression
        |Source: OpenAPI operation response
        |
        |Subsequent steps cannot use this output.
        """.trimMargin(),
        "OUTPUTS.$name",
        this,
    )

    /**
     * The combined criterion turns each scenario's response pattern into path/value assertions.
     * Each assertion is matched by expression name in the caller's context merged with that
     * scenario's resolver and response pattern.
     */
    private fun validateCriteria(
        allScenarios: List<Scenario>,
        criteria: List<Criteria>,
        context: ValidationContext
    ): Result {
        // Criteria are optional in Arazzo; without any there is nothing to check.
        if (criteria.isEmpty()) return Result.Success()
        // Combining the criteria here means a list of several criteria is evaluated as one
        // condition for every scenario.
        val combinedCriterion = CriteriaCombiner.combineAll(criteria)

        return allScenarios
            .mapResults { scenario ->
                val responsePattern = scenario.httpResponsePattern.responsePattern(scenario.resolver)
                // Merging keeps the caller's values visible while adding this scenario's resolver
                // and response pattern.
                val scenarioContext = context.merge(ValidationContext(scenario.resolver, responsePattern))
                val assertions = combinedCriterion.evaluate(
                    ConditionCandidates(responsePattern, scenario.resolver),
                    criteriaConfig
                )
                Results(assertions.map { (path, value) -> scenarioContext.matchNamed(path.toExpressionName(), value) })
                    .toResultIfAnyWithCausesOrFailure()
                    .updateScenario(scenario)
            }
            .ifEmpty {
                // This return leaves validateCriteria itself, so an empty scenario list fails only
                // when criteria exist. Without criteria the method already returned success above.
                return Result.Failure("No scenarios passed the criteria, please check your success criteria")
            }
            .aggregateResults("Criteria validation failed")
    }

    /**
     * Returns the first successful result. When none passes, it builds one failure listing every
     * scenario report under the prefix. An empty list counts as success, so checkNext passes when
     * no scenarios are selected.
     */
    private fun List<Result>.aggregateResults(prefix: String): Result {
        if (isEmpty()) return Result.Success()
        return find { it.isSuccess() } ?: Result.Failure(
            """
            |$prefix
            |Evaluated $size scenarios:
            |
            |${joinToString("\n\n") { result -> result.toReport().toText() }}
            """.trimMargin()
        )
    }

    /**
     * Attaches the scenario before rendering, so each block in a combined error names the response
     * it came from.
     */
    private fun Result.describeScenario(scenario: Scenario): String =
        updateScenario(scenario).toReport("Scenario").toText()

    /**
     * Literal path segments and segments without a key are dropped, so /users/{id}/orders gives
     * only an "id" pattern. Missing names become key errors, and the names mapZip pairs with a
     * value are matched by pattern.
     */
    private fun validatePath(context: ValidationContext): Result {
        val scenarioPatterns = httpScenario.httpRequestPattern.httpPathPattern
            ?.pathParameters()
            ?.pathParamPatterns()
            ?: emptyMap()
        val actualParameters = nonAuthParameters(ParameterLocation.PATH)
        return Result.fromResults(
            scenarioPatterns.scenarioKeyErrors("path", actualParameters) +
                mapZip(scenarioPatterns, actualParameters).map { (_, pattern, value) ->
                    context.matchResolvable(value, pattern)
                }
        ).breadCrumb("PATH")
    }

    /**
     * Auth query parameters are excluded here and checked by checkCriteria instead.
     */
    private fun validateQuery(context: ValidationContext): Result {
        val actualParameters = nonAuthParameters(ParameterLocation.QUERY)
        val scenarioQueryPattern = httpScenario.httpRequestPattern.httpQueryParamPattern.queryPatterns
        return Result.fromResults(
            scenarioQueryPattern.scenarioKeyErrors("query", actualParameters) +
                mapZip(scenarioQueryPattern, actualParameters).map { (_, pattern, value) ->
                    context.matchResolvable(value, pattern)
                }
        ).breadCrumb("QUERY")
    }

    /**
     * Auth headers are excluded the same way, so an Authorization value is not matched against
     * ordinary header patterns.
     */
    private fun validateHeaders(context: ValidationContext): Result {
        val scenarioHeaderPattern = httpScenario.httpRequestPattern.headersPattern.pattern
        val actualParameters = nonAuthParameters(ParameterLocation.HEADER)
        return Result.fromResults(
            scenarioHeaderPattern.scenarioKeyErrors("header", actualParameters) +
                mapZip(scenarioHeaderPattern, actualParameters).map { (_, pattern, value) ->
                    context.matchResolvable(value, pattern)
                }
        ).breadCrumb("HEADER")
    }

    /**
     * Key errors always come from the step's own request scenario resolver, and the location label
     * names where each missing or unexpected key belongs.
     */
    private fun Map<String, Pattern>.scenarioKeyErrors(
        location: String,
        actualParameters: Map<String, ArazzoResolvableValue>
    ): List<Result> {
        val scenario = httpScenario
        return scenario.resolver.findKeyErrorList(this, actualParameters).map { keyError ->
            keyError.missingKeyToResult(
                location,
                ArazzoMismatchMessages,
            )
        }
    }

    /**
     * Any parameter whose location is not path, query or header fails, with the location's enum
     * name as its breadcrumb.
     */
    private fun validateParameterTypes(): Result {
        return Result.fromResults(
            step.parameters
                .filter { it.type !in setOf(ParameterLocation.PATH, ParameterLocation.QUERY, ParameterLocation.HEADER) }
                .map { parameter ->
                    val type = parameter.type.name.lowercase()
                    Result.Failure(
                        "Parameter type $type is invalid for OpenAPI steps"
                    ).breadCrumb(parameter.type.name)
                }
        )
    }

    /**
     * Exceptions from the selector or from createExecutor become a plain failure. NoMarkers means
     * no parameter asked for JIT auth, so there is nothing to check.
     */
    private fun validateParameterBindings(): Result {
        val selection = runCatching {
            JitSecuritySelector().resolve(
                step.stepId,
                step.parameters,
                httpScenario.httpRequestPattern.securitySchemes,
            ) { scheme ->
                authResolver.createExecutor(step.buildStep(workflowContext), scheme)
            }
        }.getOrElse { return it.toFailure() }

        return when (selection) {
            SecuritySelection.NoMarkers -> Result.Success()
            is SecuritySelection.Failure -> Result.Failure(selection.message)
            is SecuritySelection.Selected -> selection.validateJitAuth()
        }
    }

    /**
     * For each parameter-to-scheme pairing, this finds the first reason the pairing cannot be
     * used, or none.
     */
    private fun SecuritySelection.Selected.validateJitAuth(): Result {
        return Result.fromResults(schemeByParameter.mapNotNull { (parameter, scheme) ->
            val configuration = profiles.security
            // Checked in order: missing security settings, then the scheme's own validation error,
            // then a credential for the scheme while vault settings are absent.
            val error = when {
                configuration == null ->
                    "missing configuration 'security'"

                else -> configuration.getValidationError(scheme)
                    ?: if (profiles.vault == null && configuration.hasCredential(scheme)) {
                        "Vault credential source is configured but 'vault' settings are missing"
                    } else {
                        // No error drops the parameter from the results, so a fully configured
                        // selection yields an empty, successful result.
                        null
                    }
            } ?: return@mapNotNull null

            Result.Failure(
                "JIT authentication for parameter '${parameter.name}' cannot be used: $error"
            ).breadCrumb(parameter.name)
        })
    }

    /**
     * Only outputs that later steps use and that resolveValue maps to a response path are kept.
     * The path is prefixed with "$" for matching null checks in the criteria.
     */
    private fun validateOptionalOutputs(usedOutputs: Set<String>, scenario: Scenario): Result {
        val responsePattern = scenario.httpResponsePattern.responsePattern(scenario.resolver)
        val optionalOutputs = step.outputs.toArazzoExpressions().entries.mapNotNull { (name, expression) ->
            val path = expressionMatcher.resolveValue(responsePattern, scenario.resolver, expression.expression)
            if (path == null || name !in usedOutputs) null else Pair(expression, "\$$path")
        }
        return Result.fromResults(
            optionalOutputs.mapResults(
                { _, result -> result.breadCrumb("ON-SUCCESS") },
            ) { output -> checkPresence(output) }
        ).updateScenario(scenario)
    }

    // An output read from an optional response field must be guarded by a presence check
    private fun checkPresence(output: Pair<ArazzoExpression, String>): Result {
        // A null check on either the raw expression or the resolved path satisfies the
        // requirement.
        val (expression, path) = output
        val checkedInOnSuccess = step.onSuccess.any { action ->
            NullCheckUtils.containsNullCheck(action.criteria, expression.expression, path)
        }
        val checkedInSuccessCriteria =
            NullCheckUtils.containsNullCheck(step.successCriteria, expression.expression, path)
        // The check may sit in any onSuccess action or in successCriteria.
        return if (!checkedInOnSuccess && !checkedInSuccessCriteria) {
            Result.Failure(
                """
                |Expected a presence check for '$expression' in onSuccess actions or successCriteria
                |'$expression' is marked optional in the OpenAPI Specification, hence can be missing from the response
                """.trimMargin()
            )
        } else {
            Result.Success()
        }
    }

    /**
     * Keyed segments are the path variables. The `!!` holds because blank or null keys were
     * filtered out one step earlier.
     */
    private fun List<URLPathSegmentPattern>.pathParamPatterns(): Map<String, Pattern> =
        filter { it.pattern !is ExactValuePattern && !it.key.isNullOrEmpty() }
            .associate { it.key!! to it.pattern }

    /**
     * Both helpers hold no per-step data and are shared by all instances.
     */
    companion object {
        private val pathResolver = PatternPathResolver()
        private val expressionMatcher = ValuePatternExtractor()
    }

    /**
     * Missing auth keys are reported under "auth". Values that SecuritySchemeMapper recognises as
     * null checks are skipped rather than matched, and each mismatch is tagged with its key and
     * PARAMETER.
     */
    private fun validateAuthInputs(
        context: ValidationContext,
        authValues: Map<String, Pattern>,
        actualValues: Map<String, ArazzoResolvableValue>,
    ): Result {
        return Result.fromResults(
            httpScenario.resolver.findKeyErrorList(authValues, actualValues)
                .map { it.missingKeyToResult("auth", ArazzoMismatchMessages) } +
                mapZip(authValues, actualValues)
                    .filter { (_, _, value) -> !SecuritySchemeMapper.isNullCheck(value) }
                    .map { (key, pattern, value) ->
                        context.matchResolvable(value, pattern)
                            .breadCrumb(key).breadCrumb("PARAMETER")
                    }
        )
    }

    private fun List<OpenAPISecurityScheme>.securityPatterns(): List<Map<String, Pattern>> {
        if (this.size == 1 && this.single() is NoSecurityScheme) return emptyList()

        return map { scheme -> scheme.toPatterns() }
    }

    /**
     * Bearer and basic auth both map to the Authorization key. A composite scheme merges its parts
     * with `+`, so a later part overrides an earlier one with the same key. Any other scheme type
     * throws.
     */
    private fun OpenAPISecurityScheme.toPatterns(): Map<String, Pattern> = when (this) {
        is APIKeyInHeaderSecurityScheme -> mapOf(name to ParameterPattern.fromSecurityScheme(this))

        is APIKeyInQueryParamSecurityScheme -> mapOf(name to ParameterPattern.fromSecurityScheme(this))

        is BearerSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(this))

        is BasicAuthSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(this))

        is CompositeSecurityScheme -> schemes.fold(emptyMap()) { combined, scheme -> combined + scheme.toPatterns() }

        is NoSecurityScheme -> emptyMap()

        else -> throw UnsupportedOperationException("Unsupported OpenAPISecurityScheme: ${javaClass.name}")
    }

    /**
     * Removes the auth parameter names found at the same location. If a header scheme's name is
     * X-Key, header parameters {X-Key, X-Trace} become {X-Trace}.
     */
    private fun nonAuthParameters(type: ParameterLocation): Map<String, ArazzoResolvableValue> {
        val allParams = step.parameters.filter { it.type == type }.associate { it.name to it.value }
        val authNames = securitySchemes
            .filter { it.type == type }
            .mapTo(linkedSetOf()) { it.name }
        return allParams - authNames
    }

    /**
     * The complement of nonAuthParameters for one location. With duplicate parameter names,
     * associate keeps the last value.
     */
    private fun authParametersByLocation(type: ParameterLocation): Map<String, ArazzoResolvableValue> {
        val authNames = securitySchemes
            .filter { it.type == type }
            .mapTo(linkedSetOf()) { it.name }
        return step.parameters
            .filter { it.type == type && it.name in authNames }
            .associate { it.name to it.value }
    }
}
