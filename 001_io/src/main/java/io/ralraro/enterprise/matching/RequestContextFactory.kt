/*
 * Builds the composite matcher for a stub's original request by converting the request to JSON and
 * collecting matchers from it under the path "request".
 */
@file:JvmName("RequestContextFactory")

package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.unwrapOrContractException

private fun buildRequestContext(request: HttpRequest?, resolver: Resolver): CompositeMatcher? {
    return request?.toJSON()?.let { requestJson ->
        val matchers = Matcher.REGISTRY.resolveRequestValue(
            payload = requestJson,
            resolver = resolver,
            path = "request"
        ).unwrapOrContractException()
        // An empty matcher list yields null, which PatternStubMatcher treats as matching every
        // request.
        if (matchers.isEmpty()) null else CompositeMatcher(BreadCrumb.from(), matchers)
    }
}

fun createRequestContext(request: HttpRequest?, resolver: Resolver): CompositeMatcher? {
    return buildRequestContext(request, resolver)
}
