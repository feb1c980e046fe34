/*
 * Turns one HTTP workflow step into request and output patterns registered with a RequestRegistry,
 * then applies the bindings chosen for those patterns back onto a copy of the step. applyInputs
 * registers the response header and body as outputs, and applyOutputs registers path, query and
 * header parameters, a security pattern and the request body. Each registration carries a callback
 * that turns a PatternEntry or ResolvedRequest into a Mutation. buildSteps folds those mutations
 * into the step, then appends security marker parameters and a status-code criterion. applyOutputs
 * and applyBindings both read one lazily chosen security plan, which decides which auth members
 * are bound to "$ralraro.auth" and which still need values.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.graphql.response.PatternEntry
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.arazzo.internal.step.ActionType
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.step.StepConverter
import io.ralraro.arazzo.internal.auth.AuthSchemeUtils
import io.ralraro.arazzo.internal.auth.JitSecuritySelector
import io.ralraro.arazzo.internal.auth.SecuritySelection
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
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
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop

/**
 * schemeResolver supplies the executors used to test each security scheme against this step, both
 * when a plan is built and when JitSecuritySelector chooses.
 */
class StepPatternBuilder(
    private val step: HttpStep,
    private val sourceDocument: ArazzoWorkflow,
    private val schemeResolver: ArazzoSettings = ArazzoSettings(),
): WorkflowStep {
    override val stepId = step.stepId
    /**
     * Its only use here is as the hasRequestBody argument in applyInputs.
     */
    private val optionalStep = step.isLenient
    /**
     * Resolved once at construction; every pattern, the status and the security schemes used below
     * are read from this scenario.
     */
    private val scenario: Scenario = step.apiData.resolveScenario(step)
    /**
     * Computed on the first read of securityPlan and then reused, so applyOutputs and
     * applyBindings see the same plan; Kotlin's default lazy is synchronized.
     */
    private val securityPlanLazy = lazy { selectSecurityPlan() }
    private val securityPlan: SecurityPlan? get() = securityPlanLazy.value

    override fun applyInputs(registry: RequestRegistry): RequestRegistry {
        val body = resolvedHop(scenario.httpResponsePattern.body, scenario.resolver)
        // The declared header pattern is wrapped as an object that allows free-form additional
        // properties.
        val headers = JSONObjectPattern(
            scenario.httpResponsePattern.headersPattern.pattern,
            typeAlias = "(header)",
            additionalProperties = AdditionalProperties.FreeForm
        )
        // Example: a step with id getUser gives the prefix $steps.getUser.outputs for both
        // outputs.
        val prefix = "\$steps.${step.stepId}.outputs"

        // The filter always keeps the header output and drops the body output only when the body
        // is NoBodyPattern, so a step with no response body registers header outputs alone.
        val outputs = listOf(
            OutputPattern(
                visitorPathPrefix = prefix,
                keyPathPrefix = "response.header",
                pattern = headers
            ) { resolveHeaderResponse(headers, it) },
            OutputPattern(
                visitorPathPrefix = prefix,
                keyPathPrefix = "response.body",
                pattern = body
            ) { resolveBodyResponse(body, it) },
        ).filter { body !is NoBodyPattern || it.pattern != body }

        // Output keys the step already declares are passed as addlExcludes.
        return registry.addSteps(
            sourceId = stepId,
            hasRequestBody = optionalStep,
            requestPrefix = prefix,
            outputs = outputs,
            addlExcludes = step.outputs.keys
        )
    }

    override fun applyOutputs(registry: RequestRegistry): RequestRegistry {
        val requestBodyPattern = resolvedHop(scenario.httpRequestPattern.body, scenario.resolver)
        val params = collectParameters(scenario.httpRequestPattern)
        val plan = securityPlan
        // Without a plan, every declared scheme is offered as an alternative. With a plan, only
        // the members not bound to "$ralraro.auth" are requested, and nothing is requested when
        // none remain.
        val securityPatternAndParams = if (plan == null) {
            buildSecurityPattern(scenario.httpRequestPattern.securitySchemes)
        } else {
            plan.remainingRequirement?.let { buildSecurityPattern(listOf(it)) }
        }

        // Registration order is parameters, then security, then body, and each callback builds its
        // Mutation with this step's stepId.
        var updated = registry
        if (params.isNotEmpty()) {
            updated = updated.addRequests(step.stepId, params)
        }
        if (securityPatternAndParams != null) {
            val (pattern, queryParams) = securityPatternAndParams
            // queryParams holds, per scheme passed to buildSecurityPattern, its query parameter
            // names, and is handed to Mutation.AddParameter.fromAuthSource with the resolved
            // value.
            updated = updated.addRequest(step.stepId, pattern) { resolveListBinding(queryParams, it) }
        }
        if (requestBodyPattern !is NoBodyPattern) {
            updated = updated.addRequest(step.stepId, requestBodyPattern) { resolveRequestBody(it) }
        }

        return updated
    }

    /**
     * Order matters: mutations are applied first, then marker parameters are appended after them,
     * then the status criterion is added.
     */
    fun applyBindings(mutations: List<Mutation>): HttpStep {
        val updatedStep = mutations.fold(step, ::applyMutation)

        // With no plan there are no markers; each marker is appended even if a parameter with the
        // same name exists, unlike applyParameterBinding, which replaces.
        val securityParams = securityPlan?.markerParameters.orEmpty()
        val withSecurity = securityParams.fold(updatedStep) { step: HttpStep, parameter ->
            step.copy(parameters = step.parameters + parameter)
        }

        // Status 1000 adds no criterion; any other status, for example 201, adds "$statusCode ==
        // 201" unless addIfAbsent finds it already present.
        return when (scenario.status) {
            1000 -> withSecurity
            else -> {
                val existing = withSecurity.successCriteria
                val successCriteria = with(WorkflowStep) { existing.addIfAbsent("\$statusCode == ${scenario.status}") }
                withSecurity.copy(successCriteria = successCriteria)
            }
        }
    }

    /**
     * MultiMutations are applied recursively in list order, and a GraphQL argument binding is
     * rejected with IllegalArgumentException.
     */
    private fun applyMutation(step: HttpStep, mutation: Mutation): HttpStep =
        when (mutation) {
            is Mutation.AddOutput -> applyOutputBinding(step, mutation)
            is Mutation.SetPayload -> applyBodyBinding(step, mutation.contentType, mutation.resolvedRequest)
            is Mutation.AddParameter -> applyParameterBinding(step, mutation.name, mutation.parameterType, mutation.resolvedRequest)
            is Mutation.MultiMutations -> mutation.mutations.fold(step, ::applyMutation)
            is Mutation.CustomMutation<*> -> mutation.apply(step) as HttpStep
            is BindGraphQLArgument -> throw IllegalArgumentException("A GraphQL argument binding cannot be applied to an HTTP step")
        }

    override fun buildSteps(mutations: List<Mutation>): ArazzoStep = applyBindings(mutations)

    private fun resolveHeaderResponse(pattern: JSONObjectPattern, key: PatternEntry)
    = Mutation.AddOutput.create(stepId, "response.header", pattern, key)

    private fun resolveBodyResponse(pattern: Pattern, key: PatternEntry)
    = Mutation.AddOutput.create(stepId, "response.body", pattern, key)

    private fun resolveListBinding(params: List<Set<String>>, resolved: ResolvedRequest) =
        Mutation.AddParameter.fromAuthSource(stepId, params, resolved)

    private fun resolveRequestBody(resolved: ResolvedRequest) = Mutation.SetPayload.create(stepId, scenario.requestContentType, resolved)

    /**
     * remainingMemberCount ranks plans, markerParameters are the "$ralraro.auth" parameters added
     * to the step, and remainingRequirement is what still has to be requested, or null when every
     * member was bound.
     */
    private data class SecurityPlan(
        val remainingMemberCount: Int,
        val markerParameters: List<StepParameter>,
        val remainingRequirement: OpenAPISecurityScheme?,
    )

    private fun applyOutputBinding(w: HttpStep, m: Mutation.AddOutput): HttpStep {
        val updatedOutputs = m.withOutput(w.outputs)
        // Only optional entries that need a presence guard get a missing-value action; every other
        // entry just gains the output.
        if (!(m.entry.isOptional && m.entry.requiresOptionalPresenceGuard)) return w.copy(outputs = updatedOutputs)
        // When no leaf path can be resolved, the output is still added without a guard.
        val leafPath = valueResolver.resolveValue(m.pattern, w.resolver, m.outputPath()) ?: return w.copy(outputs = updatedOutputs)
        val fullPath = ArazzoSupport.appendPath(m.prefix, leafPath)
        // Guards are searched in both onSuccess actions and step-level success criteria, so
        // binding the same optional path twice adds one END action, not two.
        val criteria = w.onSuccess.flatMap { it.criteria } + w.successCriteria
        val expectedExpr = ArazzoExpression(fullPath).toJson()
        return when {
            with(WorkflowStep) { criteria.hasMatchingParam("$expectedExpr == null") } -> w.copy(outputs = updatedOutputs)
            else -> {
                // The action ends the workflow when the value at fullPath is null and is named
                // from leafPath with an IsMissing suffix.
                val action = ArazzoSuccessAction(
                    with(WorkflowStep) { leafPath.toEmptyCheckName("IsMissing") },
                    ActionType.END,
                    criteria = listOf(Criteria("$expectedExpr == null", type = CriteriaType.SIMPLE))
                )
                w.copy(onSuccess = w.onSuccess + action, outputs = updatedOutputs)
            }
        }
    }

    /**
     * A later SetPayload replaces any earlier body; dependsOn is merged and deduplicated, keeping
     * first-seen order.
     */
    private fun applyBodyBinding(w: HttpStep, contentType: String?, o: ResolvedRequest): HttpStep {
        val requestBody = RequestBodyObject(contentType, payload = ArazzoValue.from(o.resolution))
        return w.copy(requestBody = requestBody, dependsOn = (w.dependsOn.orEmpty() + o.distinctKeys).distinct())
    }

    /**
     * Any earlier parameter with the same name and location is removed, so rebinding replaces
     * rather than duplicates, and the new one moves to the end of the list.
     */
    private fun applyParameterBinding(step: HttpStep, name: String, location: ParameterLocation, o: ResolvedRequest): HttpStep {
        val resolvable = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(o.resolution))
        val parameters = step.parameters.filterNot { it.name == name && it.type == location } + StepParameter(name, location, resolvable)
        return step.copy(parameters = parameters, dependsOn = (step.dependsOn.orEmpty() + o.distinctKeys).distinct())
    }

    /**
     * Order is path, then query, then header parameters.
     */
    private fun collectParameters(req: HttpRequestPattern): List<ParamRequest> {
        return buildList {
            addAll(buildPathParameters(req.httpPathPattern))
            addAll(req.httpQueryParamPattern.queryPatterns.buildInputs(ParameterLocation.QUERY))
            addAll(req.headersPattern.pattern.buildInputs(ParameterLocation.HEADER))
        }
    }

    private fun buildPathParameters(pathPattern: HttpPathPattern?): List<ParamRequest> {
        if (pathPattern == null) return emptyList()

        // Only segments that have a key and whose pattern is not ExactValuePattern become
        // requests; a path with no such segments yields an empty list.
        return pathPattern.pathParameters().mapNotNull { segment ->
            if (segment.pattern is ExactValuePattern || segment.key == null) return@mapNotNull null
            ParamRequest(segment.key ?: "", segment.pattern) { resolvePathBinding(segment, it) }
        }
    }

    private fun resolvePathBinding(segment: URLPathSegmentPattern, resolved: ResolvedRequest) =
        Mutation.AddParameter.create(stepId, ParameterLocation.PATH, segment.key ?: "", resolved)

    private fun buildSecurityPattern(schemes: List<OpenAPISecurityScheme>): Pair<Pattern, List<Set<String>>>? {
        val isNoSecurity = schemes.size == 1 && schemes.single() is NoSecurityScheme
        if (isNoSecurity) return null

        val patterns = schemes.map { securityPatterns(it) }
        // The data map tags the AnyPattern with the tie strategy named by this key.
        val forceResolveAny = mapOf("x-ralraro-force-resolve-tie-strategy" to "first-force-resolvable")
        val conditions = patterns.map(::JSONObjectPattern)
        val anyPattern = AnyPattern(conditions, data = forceResolveAny)
        val queryParams = schemes.map(::collectQueryParamNames)
        return anyPattern to queryParams
    }

    // Picks the plan leaving the fewest unresolved members, preferring earlier schemes on ties
    private fun selectSecurityPlan(): SecurityPlan? {
        val schemes = scenario.httpRequestPattern.securitySchemes
        // Example: plans with remaining counts 1, 0 and 0 for schemes 0, 1 and 2 pick scheme 1.
        // Schemes that yield no plan are dropped, and the result is null when none yield one.
        return schemes.withIndex().mapNotNull { (index, scheme) ->
            buildSecurityPlan(scheme, schemes)?.let { index to it }
        }.minWithOrNull(compareBy<Pair<Int, SecurityPlan>>({ it.second.remainingMemberCount }, { it.first }))?.second
    }

    /**
     * Binds each member the executor accepts to "$ralraro.auth", gives the rest the placeholder
     * value, and asks JitSecuritySelector to choose. Example: bearer plus a query key where only
     * bearer is valid gives an Authorization marker, one remaining member and the query-key scheme
     * as remainingRequirement.
     */
    private fun buildSecurityPlan(scheme: OpenAPISecurityScheme, schemes: List<OpenAPISecurityScheme>): SecurityPlan? {
        val members = AuthSchemeUtils.flattenSchemes(scheme)
        // The binding context is rebuilt for every scheme tried by selectSecurityPlan.
        val bindingContext = StepConverter.buildStep(step, sourceDocument)
        val executor = schemeResolver.createExecutor(bindingContext, scheme)

        val pairs = members.mapNotNull { s ->
            if (executor.security?.isValid(s) != true) return@mapNotNull null
            toAuthParameter(s, "\$ralraro.auth")?.let { it to s }
        }

        if (pairs.isEmpty()) return null

        val matchedSchemes = pairs.map { it.second }.toSet()
        val nonMatchedMembers = members.filterNot { it in matchedSchemes }
        val remaining = nonMatchedMembers.mapNotNull { toAuthParameter(it, PLACEHOLDER) }
        // A plan is rejected when any unbound member cannot be expressed as a header or query
        // parameter.
        if (remaining.size != nonMatchedMembers.size) return null

        val selection = JitSecuritySelector().resolve(
            stepName = stepId,
            parameters = pairs.map(Pair<StepParameter, OpenAPISecurityScheme>::first) + remaining,
            schemes = schemes
        ) { schemeResolver.createExecutor(bindingContext, it) }

        val selected = selection as? SecuritySelection.Selected ?: return null
        // The selector's parameter-to-scheme choice must equal exactly the bound pairs; a
        // different or partial choice rejects the plan.
        if (selected.schemeByParameter.toSet() != pairs.toSet()) return null

        // Zero unbound members leave nothing to request, one is used as is, and several are
        // wrapped in a CompositeSecurityScheme.
        val composite = when (nonMatchedMembers.size) {
            0 -> null
            1 -> nonMatchedMembers.single()
            else -> CompositeSecurityScheme(nonMatchedMembers)
        }

        return SecurityPlan(nonMatchedMembers.size, pairs.map(Pair<StepParameter, OpenAPISecurityScheme>::first), composite)
    }

    /**
     * Bearer and basic both map to the Authorization header; composite, no-security and other
     * types return null, which callers treat as not bindable.
     */
    private fun toAuthParameter(
        scheme: OpenAPISecurityScheme,
        value: String
    ): StepParameter? {
        val target = when (scheme) {
            is APIKeyInHeaderSecurityScheme -> scheme.name to ParameterLocation.HEADER
            is APIKeyInQueryParamSecurityScheme -> scheme.name to ParameterLocation.QUERY
            is BearerSecurityScheme, is BasicAuthSecurityScheme -> "Authorization" to ParameterLocation.HEADER
            else -> return null
        }

        return StepParameter(
            name = target.first,
            type = target.second,
            value = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.StringValue(value))
        )
    }

    /**
     * Recurses through composites and unions the names, so a name repeated across members appears
     * once.
     */
    private fun collectQueryParamNames(scheme: OpenAPISecurityScheme): Set<String> = when (scheme) {
        is APIKeyInQueryParamSecurityScheme -> setOf(scheme.name)
        is CompositeSecurityScheme -> scheme.schemes.fold(emptySet()) { acc, next -> acc + collectQueryParamNames(next) }
        else -> emptySet()
    }

    /**
     * Composite maps are merged left to right, so a later member with the same name replaces the
     * earlier pattern; unsupported types throw UnsupportedOperationException.
     */
    private fun securityPatterns(scheme: OpenAPISecurityScheme): Map<String, Pattern> = when (scheme) {
        is APIKeyInHeaderSecurityScheme -> mapOf(scheme.name to ParameterPattern.fromSecurityScheme(scheme))
        is APIKeyInQueryParamSecurityScheme -> mapOf(scheme.name to ParameterPattern.fromSecurityScheme(scheme))
        is BearerSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(scheme))
        is BasicAuthSecurityScheme -> mapOf("Authorization" to ParameterPattern.fromSecurityScheme(scheme))
        is CompositeSecurityScheme -> scheme.schemes.fold(mapOf()) { acc, next -> acc + securityPatterns(next) }
        is NoSecurityScheme -> emptyMap()
        else -> throw UnsupportedOperationException("Unsupported OpenAPISecurityScheme: ${scheme::class.java.name}")
    }

    companion object {
        /**
         * Given to unbound members only while the selector runs; it never reaches the returned
         * plan.
         */
        private const val PLACEHOLDER = "placeholder"
        /**
         * Shared by all instances and used only to find the leaf path for presence guards.
         */
        private val valueResolver = ValuePatternExtractor()
    }
}
