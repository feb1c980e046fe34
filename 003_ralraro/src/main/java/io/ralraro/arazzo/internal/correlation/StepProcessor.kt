/*
 * Turns one HttpStep into pattern registrations on a Request, and later turns the resulting
 * mutations back into an updated step. The step's Scenario is looked up once at construction and
 * drives everything. toOptional registers response headers and body under the step's outputs path.
 * toRequired registers path, query and header parameters, the security alternatives and the
 * request body. Each registration carries a companion callback that wraps a Mutation in a
 * successful Result. collectParams folds those mutations into a copy of the step and appends a
 * status-code success criterion.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.ActionType
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.arazzo.internal.request.ResolvedRequest
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.path.lastSegment
import io.ralraro.arazzo.internal.path.lastSegmentOrFirstElement
import io.ralraro.arazzo.internal.pathpattern.PathValueResolver
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.NoSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.HttpPathPattern
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Scenario
import io.ralraro.core.URLPathSegmentPattern
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

internal class StepProcessor(private val step: HttpStep): StepRequestBuilder {
    override val stepId: String = step.stepId
    /**
     * isStrict takes the step's isOptional flag as it stands and is passed into each addBlock call
     * made by toOptional.
     */
    private val isStrict = step.isOptional
    /**
     * The step's api data must resolve it to a Scenario; any other result makes this cast throw,
     * so construction fails.
     */
    private val scenario: Scenario = step.apiData.lookup(step) as Scenario

    /**
     * Headers are added only when the response declares at least one, and the body only when it is
     * not NoBodyPattern. Both blocks are keyed under "$steps.<stepId>.outputs", and their
     * callbacks yield AddOutput mutations.
     */
    override fun toOptional(request: Request): Request {
        val responseBody = resolvedHop(scenario.httpResponsePattern.body, scenario.resolver)
        // Wrapping the raw header map in a JSONObjectPattern with the "(header)" alias lets the
        // headers be registered as a single block like the body.
        val responseHeaders = JSONObjectPattern(scenario.httpResponsePattern.headersPattern.pattern, typeAlias = "(header)")
        return request
            .let { if (responseHeaders.pattern.isNotEmpty()) it.addBlock(stepId, isStrict, "\$steps.${step.stepId}.outputs", responseHeaders) { response -> headerCallback(this, responseHeaders, response) } else it }
            .let { if (responseBody !is NoBodyPattern) it.addBlock(stepId, isStrict, "\$steps.${step.stepId}.outputs", responseBody) { response -> bodyCallback(this, responseBody, response) } else it }
    }

    /**
     * Each of the three registrations is skipped when it has nothing to contribute. The security
     * pattern is omitted when buildSecurityPattern returns null.
     */
    override fun toRequired(request: Request): Request {
        val bodyPattern = resolvedHop(scenario.httpRequestPattern.body, scenario.resolver)
        val requestParams = extractRequestParams(scenario.httpRequestPattern)
        val securityInfo = buildSecurityPattern(scenario.httpRequestPattern.securitySchemes)

        return request.let { if (requestParams.isNotEmpty()) it.addAll(step.stepId, requestParams) else it }
            .let { securityInfo?.let { (pattern, authParams) ->
                it.addPattern(step.stepId, pattern) { response -> listCallback(this, authParams, response) }
            } ?: it }
            .let { if (bodyPattern !is NoBodyPattern) it.addPattern(step.stepId, bodyPattern) { response -> formCallback(this, response) }
                else it }
    }

    override fun collectParams(mutations: List<Mutation>): ArazzoStep = applyActions(mutations)

    /**
     * Mutations are applied left to right, each on the step produced by the previous one. A
     * MultiMutations recurses through a fresh StepProcessor, so its nested result also passes
     * through the status-criterion copy below. CustomMutation results must be HttpStep or the cast
     * throws.
     */
    fun applyActions(mutations: List<Mutation>): HttpStep {
        val updated = mutations.fold(step) { current, mutation ->
            when (mutation) {
                is Mutation.AddOutput -> current.addOutput(mutation.prefix, mutation.pattern, mutation.entry)
                is Mutation.SetPayload -> current.withRequestBody(mutation.contentType, mutation.resolvedRequest)
                is Mutation.AddParameter -> current.withParameter(mutation.name, mutation.parameterType, mutation.resolvedRequest)
                is Mutation.MultiMutations -> StepProcessor(current).applyActions(mutation.mutations)
                is Mutation.CustomMutation -> mutation.applyTo(current) as HttpStep
            }
        }
        // Adds the expected status from the scenario, for example "$statusCode == 200" for a 200
        // scenario.
        return updated.copyWith(
            successCriteria = updated.successCriteria.addParam("\$statusCode == ${scenario.status}")
        )
    }

    /**
     * Requests are ordered as path parameters first, then query parameters, then headers.
     */
    private fun extractRequestParams(httpRequestPattern: HttpRequestPattern): List<ParamRequest> {
        return buildList {
            extractPathParams(httpRequestPattern.httpPathPattern).forEach { add(it) }
            httpRequestPattern.httpQueryParamPattern.queryPatterns.buildRequests(ParameterType.QUERY).forEach { add(it) }
            httpRequestPattern.headersPattern.pattern.buildRequests(ParameterType.HEADER).forEach { add(it) }
        }
    }

    /**
     * Only keyed, non-literal path segments become requests: segments whose pattern is
     * ExactValuePattern or whose key is null are dropped. A null path pattern yields an empty
     * list.
     */
    private fun extractPathParams(httpPathPattern: HttpPathPattern?): List<ParamRequest> {
        return httpPathPattern?.pathSegmentPatterns
            ?.mapNotNull { urlPattern ->
                val pattern = urlPattern.pattern
                if (pattern is ExactValuePattern || urlPattern.key == null) null
                else ParamRequest(urlPattern.key.orEmpty(), pattern) { response -> pathCallback(this, urlPattern, response) }
            }.orEmpty()
    }

    private fun buildSecurityPattern(schemes: List<OpenAPISecurityScheme>): Pair<Pattern, List<Set<String>>>? {
        if (schemes.size == 1 && schemes.single() is NoSecurityScheme) return null

        return AnyPattern(
            schemes.map { JSONObjectPattern(securityHeaderPatterns(it)) },
            extensions = mapOf(
                "x-ralraro-force-resolve-tie-strategy" to "first-force-resolvable"
            )
        ) to schemes.map { securityKeyNames(it) }
    }

    /**
     * Only query-parameter API keys contribute names, and composites take the union of their
     * children. Header keys, bearer and basic schemes give empty sets.
     */
    private fun securityKeyNames(scheme: OpenAPISecurityScheme): Set<String> = when (scheme) {
        is APIKeyInQueryParamSecurityScheme -> setOf(scheme.name)
        is CompositeSecurityScheme -> scheme.schemes.fold(emptySet()) { acc, item -> acc + securityKeyNames(item) }
        else -> emptySet()
    }

    /**
     * Bearer and Basic both map to "Authorization". Inside a composite the fold uses map plus, so
     * a later child replaces an earlier one under the same name.
     */
    private fun securityHeaderPatterns(scheme: OpenAPISecurityScheme): Map<String, Pattern> = when (scheme) {
        is APIKeyInHeaderSecurityScheme -> mapOf(scheme.name to SecuritySchemePatterns.fromSecurityScheme(scheme))
        is APIKeyInQueryParamSecurityScheme -> mapOf(scheme.name to SecuritySchemePatterns.fromSecurityScheme(scheme))
        is BearerSecurityScheme -> mapOf("Authorization" to SecuritySchemePatterns.fromSecurityScheme(scheme))
        is BasicAuthSecurityScheme -> mapOf("Authorization" to SecuritySchemePatterns.fromSecurityScheme(scheme))
        is CompositeSecurityScheme -> scheme.schemes.fold(emptyMap()) { acc, item -> acc + securityHeaderPatterns(item) }
        else -> throw UnsupportedOperationException("Unsupported OpenAPISecurityScheme: ${scheme::class.java.name}")
    }

    /**
     * Registers an output named after the last segment of the joined path, then may add an END
     * action that fires when the extracted value is null. The output is added without the action
     * if the resolver gives no expression for the path, or a matching null check already exists.
     */
    private fun HttpStep.addOutput(prefix: String, pattern: Pattern, entry: PatternEntry): HttpStep {
        val basePath = "\$" + prefix.joinPaths(entry.key.removePrefix("\$steps.${stepId}.outputs"))
        // Collects criteria from existing onSuccess actions and from successCriteria, so the same
        // null check is not added twice.
        val success = this.onSuccess.flatMap { it.criteria } + this.successCriteria

        return basePath.lastSegmentOrFirstElement().let { name ->
            if (this.outputs.containsKey(name)) {
                logger.debug("Output $name already exists for step $stepId")
                return@let this
            }

            val outputs = this.outputs + (name to ArazzoExpression(basePath))
            val basePathWithoutPrefix = entry.key.removePrefix("\$steps.${stepId}.outputs")

            expressionResolver.resolve(pattern, this.resolver, basePathWithoutPrefix)?.let { expressionResolver ->
                val fullPath = prefix.joinPaths(expressionResolver)
                val acceptedValue = ArazzoExpression(fullPath).toJson()
                if (success.containsParam("$acceptedValue == null")) return copyWith(outputs = outputs)

                // An expression of exactly "[0]" names the action IsArrayEmpty. Otherwise the last
                // segment is used: a last segment "id" gives "idIsMissing".
                val (actionName, conditionValue) = when (expressionResolver) {
                    "[0]" -> "IsArrayEmpty" to acceptedValue
                    else -> expressionResolver.lastSegment() + "IsMissing" to acceptedValue
                }

                // Ends the workflow when the extracted value is absent from the response
                val fallbackAction = SuccessAction(
                    name = actionName, type = ActionType.END, criteria = listOf(
                        Criteria("$conditionValue == null", type = CriteriaType.SIMPLE)
                    )
                )
                return copyWith(outputs = outputs, onSuccess = onSuccess + fallbackAction)
            } ?: return copyWith(outputs = outputs)
        }
    }

    /**
     * Replaces any previous body. The request's async dependencies are merged into dependsOn, with
     * null treated as empty and duplicates dropped while first-seen order is kept.
     */
    private fun HttpStep.withRequestBody(contentType: String, resolvedRequest: ResolvedRequest): HttpStep {
        val body = RequestBodyObject(contentType, ArazzoValue.from(resolvedRequest.resolution))
        return this.copyWith(
            requestBody = body,
            dependsOn = ((dependsOn ?: emptyList()) + resolvedRequest.asyncDeps).distinct()
        )
    }

    /**
     * Any existing parameter with the same name and type is removed before the new one is
     * appended. Repeating a mutation therefore replaces the value, while a same-named parameter of
     * another type stays.
     */
    private fun HttpStep.withParameter(name: String, type: ParameterType, resolvedRequest: ResolvedRequest): HttpStep {
        val parameters = parameters.filterNot { it.name == name && it.type == type } + Parameter(
            name, type, ExpressionOrValue.fromValue(resolvedRequest.resolution)
        )
        return this.copyWith(
            parameters = parameters,
            dependsOn = ((dependsOn ?: emptyList()) + resolvedRequest.asyncDeps).distinct()
        )
    }

    companion object {
        /**
         * One PathValueResolver is shared by every StepProcessor instance.
         */
        private val expressionResolver = PathValueResolver()

        /**
         * Every callback here receives the StepProcessor explicitly and always returns a
         * successful Result, so none of them reports failure.
         */
        private fun headerCallback(h:StepProcessor, pattern: Pattern, response: PatternEntry) = Result.success(
            Mutation.AddOutput.factory.create(prefix = h.step.stepId, "response.header", pattern = pattern, entry = response)
        )

        private fun bodyCallback(h:StepProcessor, pattern: Pattern, response: PatternEntry) = Result.success(
            Mutation.AddOutput.factory.create(prefix = h.step.stepId, "response.body", pattern = pattern, entry = response)
        )

        /**
         * The key-name sets are index-aligned with the AnyPattern options built in
         * buildSecurityPattern.
         */
        private fun listCallback(h:StepProcessor, request: List<Set<String>>, response: ResolvedRequest) =
            Result.success(Mutation.AddParameter.factory.forSecurity(h.step.stepId, request, response))

        /**
         * The payload's content type comes from the scenario's requestContentType, not from the
         * resolved request.
         */
        private fun formCallback(h:StepProcessor, response: ResolvedRequest) =
            Result.success(Mutation.SetPayload.factory.create(stepId = h.step.stepId, contentType = h.scenario.requestContentType, resolvedRequest = response))

        /**
         * extractPathParams has already dropped null keys, so orEmpty here only satisfies the
         * nullable type.
         */
        private fun pathCallback(h:StepProcessor, pattern: URLPathSegmentPattern, response: ResolvedRequest) =
            Result.success(Mutation.AddParameter.factory.forParameter(stepId = h.step.stepId, type = ParameterType.PATH, patternKey = pattern.key.orEmpty(), resolvedRequest = response))
    }
}
