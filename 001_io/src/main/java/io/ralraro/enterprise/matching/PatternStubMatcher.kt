/*
 * Decides whether an incoming HTTP request matches a stub by running the stub's composite matcher
 * over it, threading an ObjectValueOperator through a Transactional holder. Each resolveRequest
 * call first rolls back any staged state, resolves against the last committed operator, and stages
 * the new operator only on success; commitTransaction then makes that staged state the committed
 * one. When no matcher context could be built from the stub's original request, matches reports
 * success for every request.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.HttpRequest
import io.ralraro.core.jsonoperator.value.ObjectValueOperator
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.utilities.Transactional
import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubMatcher

class PatternStubMatcher(
    private val stubData: HttpStubData,
    private val context: CompositeMatcher? = createRequestContext(
        request = stubData.resolveOriginalRequest(),
        resolver = stubData.resolver
    ),
    private val operator: Transactional<ObjectValueOperator> = Transactional(ObjectValueOperator())
): HttpStubMatcher {
    override fun matches(httpRequest: HttpRequest): io.ralraro.core.Result {
        if (context == null) return io.ralraro.core.Result.Success()
        return when(val result = resolveRequest(httpRequest, stubData)) {
            is HasValue -> io.ralraro.core.Result.Success()
            is HasFailure, is HasException -> (result as ReturnFailure).toFailure()
        }
    }

    override fun utilize(): Boolean {
        // Without a matcher context, a stub counts as used only when it carries a stub token.
        if (context == null) return stubData.stubToken != null
        // Transient stubs keep the staged operator state once they are used
        val shouldUtilize = stubData.stubToken != null
        if (shouldUtilize) commitTransaction()
        return false
    }

    fun resolveRequest(request: HttpRequest, data: HttpStubData): ReturnValue<ObjectValueOperator> {
        // Discarding state staged by an earlier attempt that was never committed keeps that
        // attempt from leaking into this one.
        operator.rollback()
        val operator = operator.getCommitted()

        if (context == null) return HasValue(operator)
        val scenario = data.scenario ?: return HasValue(operator)

        val resolutionContext = context.resolveChildren(
            MatcherContext.FACTORY.forRequest(request, operator, scenario, data.data)
        )

        val result: ReturnValue<ObjectValueOperator> = when (val resolutionResult = resolutionContext.result()) {
            is MatchResult.MatchSuccess -> HasValue(resolutionResult.value().exhaustionOperator())
            is MatchResult.MatchFailure -> HasFailure(resolutionResult.message())
            is MatchResult.Collecting -> {
                // A Collecting result fails for a stub with a token, reported as exhausted
                // matchers, but still succeeds for a stub without one.
                when (data.stubToken != null) {
                    true -> HasFailure("transient http mock data matchers have been exhausted")
                    false -> HasValue(resolutionResult.value().exhaustionOperator())
                }
            }
        }

        // Only a successful resolution is staged, so a failed match leaves the committed operator
        // untouched for the next call.
        if (result is HasValue) this.operator.stage(result.value)
        return result
    }

    fun commitTransaction() {
        operator.commit()
    }
}
