/*
 * Checks an Arazzo HTTP step against the OpenAPI scenario it targets and reports each mismatch as
 * a Result tagged with breadcrumbs. At construction it builds two things. One is a single scenario
 * for the request-side checks. The other is a set of scenarios split into success and failure
 * groups by the step's combined success criteria. Parameter, security and body validation use the
 * single scenario, while criteria, action and output validation walk the split groups. Each
 * scenario's response is reshaped into a JSON object with statusCode, response.header and
 * response.body, so that expressions can be resolved as paths against it.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.CriteriaCombiner
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.async.FailureAction
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.PartitionedScenarios
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.correlation.ParameterPattern
import io.ralraro.arazzo.internal.correlation.StepRequestBuilder
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.path.invokeAllList
import io.ralraro.arazzo.internal.pathpattern.PathPatternResolver
import io.ralraro.arazzo.internal.pathpattern.PathValueResolver
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.utilities.mapZip
import io.ralraro.core.value.NumberValue

/**
 * Validates one HttpStep; the three private fields below are computed eagerly, so constructing an
 * instance already calls buildScenario and buildScenarios on the step's apiData.
 */
class ArazzoStepValidator2(
    val step: HttpStep
): StepValidator {
    companion object {
        /**
         * Shared by all instances; storeOutputs uses it to turn each output expression into a
         * pattern within the reshaped response.
         */
        private val expressionPatternResolver = PathPatternResolver()
        /**
         * Shared by all instances; checkOutputsInResponse treats a null from resolvePath as "this
         * output's path does not exist in this scenario's response".
         */
        private val responseMatcher = PathValueResolver()
        /**
         * Validates one security alternative against the step's header and query security
         * parameters. Names the scheme requires but the step does not supply become "auth"
         * missing-key failures, and names present on both sides are matched value against pattern.
         */
        private fun validateAuthScheme(
            validator: ArazzoStepValidator2,
            locationParams: Map<String, ExpressionOrValue>,
            context: ValidationContext,
            schemePatterns: Map<String, Pattern>
        ): Result {
            val missingKeyResults = validator.scenario.resolver.findKeyErrorList(schemePatterns, locationParams)
                .map { it.missingKeyToResult("auth", ArazzoMismatchMessages) }
            // Each matched pair is tagged first with the parameter name and then with PARAMETER,
            // so failures point at the specific credential.
            val exactResults = mapZip(schemePatterns, locationParams).map { (name, pattern, value) ->
                context.matchExpressionOrValue(value, pattern).breadCrumb(name).breadCrumb("PARAMETER")
            }
            return Result.fromResults(missingKeyResults + exactResults)
        }

        private fun validateOnSuccessAction(
            validator: ArazzoStepValidator2,
            context: ValidationContext,
            action: SuccessAction
        ): Result {
            // On-success actions reuse the success-criteria check, but evaluate their own criteria
            // against the success scenarios only.
            return validator.checkSuccessCriteria(
                validator.scenarios.successScenarios, action.criteria, context
            ).breadCrumb("ON-SUCCESS.${action.name}")
        }

        private fun validateOnFailureAction(
            validator: ArazzoStepValidator2,
            context: ValidationContext,
            action: FailureAction
        ): Result {
            // On-failure actions are evaluated against the failure scenarios, i.e. those not
            // selected by the step's combined success criteria.
            return validator.checkSuccessCriteria(
                validator.scenarios.failureScenarios, action.criteria, context
            ).breadCrumb("ON-FAILURE.${action.name}")
        }

        //Ensure that the output has a "== null" check in either onSuccess or success criteria
        private fun checkOnSuccessCoverage(validator: ArazzoStepValidator2, entry: Map.Entry<String, ArazzoExpression>): Result {
            // The raw expression text is reused verbatim: for an output expression X the code
            // searches for a criterion that reads "X == null".
            val expression = entry.value.expression

            // An empty onSuccess list yields false here, leaving successCriteria as the only place
            // the check can be found.
            val isNullCheckInOnSuccess = validator.step.onSuccess.any {
                StepRequestBuilder.CriterionMatcher.matches(it.criteria, "$expression == null")
            }

            val isNullCheckInSuccessCriteria = StepRequestBuilder.CriterionMatcher.matches(
                validator.step.successCriteria, "$expression == null"
            )

            // A null check in either place is enough; it does not need to appear in both.
            if (isNullCheckInOnSuccess || isNullCheckInSuccessCriteria) {
                return Result.Success()
            }

            val errorMessage =
                "Expected to contain a check for $expression in onSuccess or SuccessCriteria as it can be missing"

            return Result.Failure(errorMessage, breadCrumb = "ON-SUCCESS")
        }

        /**
         * Only outputs whose path resolves in this scenario's reshaped response are checked for
         * null-check coverage; outputs that do not resolve are dropped by the filter and produce
         * no Result.
         */
        private fun checkOutputsInResponse(validator: ArazzoStepValidator2, scenario: Scenario): Result {
            val responsePattern = validator.buildResponsePattern(
                scenario.httpResponsePattern, scenario.resolver
            )

            // removePrefix strips the leading dollar so an expression such as "$statusCode" is
            // looked up as "statusCode", matching the keys built by buildResponsePattern.
            val definedOutputs = validator.step.outputs.entries.filter { (_, exp) ->
                responseMatcher.resolvePath(
                    responsePattern,
                    scenario.resolver,
                    exp.expression.removePrefix("$")
                ) != null
            }

            return Result.fromResults(definedOutputs.invokeAllList { entry -> checkOnSuccessCoverage(validator, entry) })
        }
    }

    /**
     * The single scenario that parameters, security and request body are checked against.
     */
    private val scenario: Scenario = step.apiData.buildScenario(step)
    /**
     * The step's success criteria are ANDed into one criterion, which decides which scenarios fall
     * into successScenarios and which into failureScenarios.
     */
    private val scenarios: PartitionedScenarios<Scenario> = step.apiData.buildScenarios(
        step, CriteriaCombiner.combineWithAnd(step.successCriteria)
    )
    /**
     * Parameters implied by the request's security schemes; getParametersByLocation and
     * getSecurityParametersByLocation use their names to split the step's parameters into ordinary
     * and security sets.
     */
    private val securityParameters: List<Parameter> = scenario.httpRequestPattern.securitySchemes.toParameters()

    /**
     * All four checks run unconditionally, so every parameter problem is reported together instead
     * of stopping at the first failure.
     */
    override fun validateParameters(context: ValidationContext): Result {
        val typeCheck = validateParameterTypes()
        val pathCheck = validatePathParameters(context)
        val queryCheck = validateQueryParameters(context)
        val headerCheck = validateHeaderParameters(context)
        val parameterResults = listOf(typeCheck, pathCheck, queryCheck, headerCheck)
        return Result.fromResults(parameterResults).breadCrumb("PARAMETER")
    }

    override fun validateSecurity(context: ValidationContext): Result {
        val schemePatterns = buildSecurityPatterns(scenario.httpRequestPattern.securitySchemes)
        // Header and query security parameters are merged into one map; if the same name appears
        // in both locations, the query entry overwrites the header entry.
        val securityParameters =
            getSecurityParametersByLocation(ParameterType.HEADER) + getSecurityParametersByLocation(ParameterType.QUERY)
        val results = schemePatterns.invokeAllList {
            validateAuthScheme(
                validator = this,
                locationParams = securityParameters,
                context = context,
                schemePatterns = it
            )
        }

        return Results(results).toResultIfAnyWithCauses()
    }

    override fun validateRequestBody(context: ValidationContext): Result {
        // The operation takes no body: the step passes only when it declares no requestBody at
        // all, and any requestBody fails, even one without a payload.
        if (scenario.httpRequestPattern.body is NoBodyPattern) {
            val message = if (step.requestBody == null) Result.Success() else {
                Result.Failure("Expected no request body").breadCrumb("REQUEST_BODY.PAYLOAD")
            }
            return message
        }

        val requestBody = step.requestBody
        // The operation expects a body, so a missing requestBody and a requestBody with a null
        // payload fail the same way.
        if (requestBody?.payload == null) {
            return Result.Failure("Expected request body payload").breadCrumb("REQUEST_BODY.PAYLOAD")
        }
        return context.matchValue(requestBody.payload, scenario.httpRequestPattern.body).breadCrumb("REQUEST_BODY.PAYLOAD")
    }

    /**
     * Checks the step's own successCriteria against the success scenarios and tags the outcome
     * SUCCESS-CRITERIA.
     */
    override fun validateSuccessCriteria(context: ValidationContext): Result {
        return checkSuccessCriteria(
            scenarios.successScenarios, this.step.successCriteria, context
        ).breadCrumb("SUCCESS-CRITERIA")
    }

    /**
     * Every onSuccess action is validated, each tagged ON-SUCCESS.<action name> by
     * validateOnSuccessAction.
     */
    override fun validateOnSuccess(context: ValidationContext): Result {
        return Result.fromResults(this.step.onSuccess.invokeAllList { action ->
            validateOnSuccessAction(
                this,
                context,
                action
            )
        })
    }

    /**
     * Every onFailure action is validated, each tagged ON-FAILURE.<action name> by
     * validateOnFailureAction.
     */
    override fun validateOnFailure(context: ValidationContext): Result {
        return Result.fromResults(this.step.onFailure.invokeAllList { action ->
            validateOnFailureAction(
                this,
                context,
                action
            )
        })
    }

    override fun validateOutputs(context: ValidationContext): Result {
        // Each success scenario is checked separately, because an output path may resolve in one
        // response shape and not in another.
        val outputs = this.scenarios.successScenarios.invokeAllList {
            checkOutputsInResponse(this, it)
        }

        return Results(outputs).toResultIfAnyWithCauses()
    }

    override fun storeOutputs(context: ValidationContext): ValidationContext {
        // Success scenarios are tried in order, and the context from the first one in which every
        // output resolves is kept. An exception while handling a scenario makes runCatching yield
        // null, so the next scenario is tried. If no scenario succeeds, or there are none,
        // IllegalStateException is thrown.
        return this.scenarios.successScenarios.firstNotNullOfOrNull { scenario ->
            runCatching {
                val resolver = scenario.resolver
                // Fields accumulate in ctx; if a later output throws, this partly built context is
                // discarded along with the scenario's attempt.
                var ctx = context
                val responsePattern = buildResponsePattern(scenario.httpResponsePattern, resolver)
                for ((name, expression) in step.outputs) {
                    val pattern = expressionPatternResolver.resolve(
                        responsePattern, resolver, expression.strip()
                    )
                    // For stepId "login" and output "token", the key is
                    // "steps.login.outputs.token".
                    ctx = ctx.withField("steps.${step.stepId}.outputs.$name", pattern)
                }
                ctx
            }.getOrNull()
        } ?: throw IllegalStateException(
            "Could not store outputs from step ${step.stepId} in validation context, please check errors"
        )
    }

    private fun checkSuccessCriteria(
        criteria: List<Scenario>,
        expr: List<Criterion>,
        context: ValidationContext
    ): Result {
        // All criteria are ANDed into one criterion, so every condition is checked in every
        // scenario given.
        val criterion = CriteriaCombiner.combineWithAnd(expr)
        val matchingStatus = mutableListOf<Result>()
        for (scenario in criteria) {
            // Each scenario gets its own context: the caller's context merged with the scenario's
            // resolver and reshaped response, so that matchField can look up response paths.
            val scenarioContext = context.merge(
                ValidationContext(
                    resolver = scenario.resolver,
                    responsePattern = buildResponsePattern(
                        scenario.httpResponsePattern, scenario.resolver
                    )
                )
            )
            // The criterion is evaluated with an empty map and a fresh ConditionResolver into
            // key/pattern pairs; each key is converted by ValueUtils.toKey and matched in the
            // scenario context.
            val checks = criterion.evaluate(emptyMap(), ConditionResolver()).map { (key, valPattern) ->
                scenarioContext.matchField(ValueUtils.toKey(key), valPattern)
            }
            matchingStatus.addAll(checks)
        }
        // The list is empty when no scenarios were given or the criterion produced no pairs, and
        // both cases are reported as a failure rather than a vacuous success.
        if (matchingStatus.isEmpty()) {
            return Result.Failure("No scenarios passed the criteria, please check your success criteria")
        }

        return Results(matchingStatus).toResultIfAnyWithCauses()
    }

    private fun validatePathParameters(context: ValidationContext): Result {
        // A missing path pattern or missing segment list is treated as having no path variables.
        val pathPatterns = scenario.httpRequestPattern.httpPathPattern?.pathSegmentPatterns?.let {
            extractPathPatterns(it)
        } ?: emptyMap()

        // Step parameters whose names are claimed by security schemes are excluded here and
        // checked by validateSecurity instead.
        val pathValues = getParametersByLocation(ParameterType.PATH)
        val keyErrorList = scenario.resolver.findKeyErrorList(pathPatterns, pathValues)

        val missingKeyResults = keyErrorList.map { it.missingKeyToResult("path", ArazzoMismatchMessages) }
        val exactResults = mapZip(pathPatterns, pathValues).map { (_, pattern, value) ->
            context.matchExpressionOrValue(value, pattern)
        }

        val allResults = missingKeyResults + exactResults
        return Result.fromResults(allResults).breadCrumb("PATH")
    }

    private fun validateQueryParameters(context: ValidationContext): Result {
        // Query security parameters are excluded the same way as path ones, so an API key in the
        // query is not reported twice.
        val queryParams = getParametersByLocation(ParameterType.QUERY)
        val queryPatterns = scenario.httpRequestPattern.httpQueryParamPattern.queryPatterns
        val keyErrorList = scenario.resolver.findKeyErrorList(queryPatterns, queryParams)
        val missingKeyResults = keyErrorList.map {
            it.missingKeyToResult("query", ArazzoMismatchMessages)
        }
        val exactResults = mapZip(queryPatterns, queryParams).map { (_, pattern, value) ->
            context.matchExpressionOrValue(value, pattern)
        }
        val allResults = missingKeyResults + exactResults
        return Result.fromResults(allResults).breadCrumb("QUERY")
    }

    private fun validateHeaderParameters(context: ValidationContext): Result {
        val headerPattern = scenario.httpRequestPattern.headersPattern.pattern
        // Header security parameters, such as Authorization for bearer or basic schemes, are
        // excluded here and validated only by validateSecurity.
        val headerParams = getParametersByLocation(ParameterType.HEADER)
        val keyErrorList = scenario.resolver.findKeyErrorList(headerPattern, headerParams)
        val missingKeyResults = keyErrorList.map {
            it.missingKeyToResult("header", ArazzoMismatchMessages)
        }
        val exactResults = mapZip(headerPattern, headerParams).map { (_, pattern, value) ->
            context.matchExpressionOrValue(value, pattern)
        }
        val allResults = missingKeyResults + exactResults
        return Result.fromResults(allResults).breadCrumb("HEADER")
    }

    private fun validateParameterTypes(): Result {
        val invalidParameterTypes = setOf(ParameterType.PATH, ParameterType.QUERY, ParameterType.HEADER)
        // Parameters whose type is outside PATH, QUERY and HEADER each produce a failure tagged
        // with the type's name; a parameter of any other type fails with "Parameter type <type> is
        // invalid for OpenAPI steps".
        return Result.fromResults(step.parameters.filter { it.type !in invalidParameterTypes }.map {
            Result.Failure(
                "Parameter type ${it.type.name.lowercase()} is invalid for OpenAPI steps"
            ).breadCrumb(it.type.name)
        })
    }


    /**
     * Only templated segments are kept: segments with an exact literal pattern and segments
     * without a key are dropped, so a path with one literal segment and one named variable segment
     * yields a single entry for the variable. The key is non-null in associate because of the
     * filter.
     */
    private fun extractPathPatterns(segments: List<URLPathSegmentPattern>): Map<String, Pattern> {
        return segments
            .filter { it.pattern !is ExactValuePattern && !it.key.isNullOrEmpty() }
            .associate { key -> key.key!! to key.pattern }
    }

    private fun buildSecurityPatterns(schemes: List<OpenAPISecurityScheme>): List<Map<String, Pattern>> {
        if (schemes.size == 1 && schemes.single() is NoSecurityScheme) {
            return emptyList()
        }
        return schemes.map { scheme -> buildSecuritySchemePatterns(scheme) }
    }

    /**
     * API-key schemes are keyed by their declared parameter name, while both bearer and basic
     * schemes are keyed by the Authorization header.
     */
    private fun buildSecuritySchemePatterns(scheme: OpenAPISecurityScheme): Map<String, Pattern> = when(scheme) {
        is APIKeyInHeaderSecurityScheme -> mapOf(
            scheme.name to ParameterPattern.fromSecurityScheme(scheme)
        )
        is APIKeyInQueryParamSecurityScheme -> mapOf(
            scheme.name to ParameterPattern.fromSecurityScheme(scheme)
        )
        is BearerSecurityScheme -> mapOf(
            "Authorization" to ParameterPattern.fromSecurityScheme(scheme)
        )
        is BasicAuthSecurityScheme -> mapOf(
            "Authorization" to ParameterPattern.fromSecurityScheme(scheme)
        )
        is CompositeSecurityScheme -> {
            // A composite scheme merges the maps of its parts; when two parts use the same name,
            // as a bearer and a basic part both keyed Authorization would, the later part's
            // pattern wins.
            scheme.schemes.fold(emptyMap()) { acc, s ->
                acc + buildSecuritySchemePatterns(s)
            }
        }
        else -> throw UnsupportedOperationException(
            "Unsupported OpenAPISecurityScheme: ${scheme::class.java.name}"
        )
    }

    /**
     * Step parameters at the given location, keyed by name and minus any name claimed by a
     * security scheme there; duplicate names keep the last value because of associate.
     */
    private fun getParametersByLocation(location: ParameterType): Map<String, ExpressionOrValue> {
        val declaredParameters = step.parameters.filter { it.type == location }
            .associate { it.name to it.value }
        val securityParameterNames = securityParameters.filter { it.type == location }
            .map { it.name }
            .toSet()
        return declaredParameters.filterKeys { name -> name !in securityParameterNames}
    }

    /**
     * The complement of getParametersByLocation: only step parameters at this location whose names
     * are claimed by a security scheme.
     */
    private fun getSecurityParametersByLocation(location: ParameterType): Map<String, ExpressionOrValue> {
        val securityParameterNames = securityParameters.filter {
            it.type == location
        }.map { it.name }.toSet()
        return step.parameters.filter {
            it.type == location && it.name in securityParameterNames
        }.associate { it.name to it.value}
    }

    /**
     * For a response with status 200, statusCode becomes an exact pattern for 200, headers go
     * under response.header, and the body is resolved one hop through the resolver and placed
     * under response.body.
     */
    private fun buildResponsePattern(response: HttpResponsePattern, resolver: Resolver): JSONObjectPattern {
        val status = ExactValuePattern(NumberValue(response.status))
        val headers = JSONObjectPattern(response.headersPattern.pattern)
        val body = resolvedHop(response.body, resolver)
        return JSONObjectPattern(
            mapOf(
                "statusCode" to status,
                "response" to JSONObjectPattern(mapOf("header" to headers, "body" to body))
            )
        )
    }

    /**
     * Exposes the wrapped step as the definition this validator checks.
     */
    override val stepDefinition: ArazzoStep
        get() = step
}
