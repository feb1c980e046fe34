/*
 * Plugs pattern matching into stub handling by wrapping each HttpStubData in a PatternStubMatcher
 * that uses its default context and operator.
 */
package io.ralraro.enterprise.matching

import io.ralraro.stub.HttpStubData
import io.ralraro.stub.HttpStubMatcher
import io.ralraro.stub.HttpStubMatcherFactory

class PatternStubMatcherFactory: HttpStubMatcherFactory {
    override fun create(httpStubData: HttpStubData): HttpStubMatcher {
        return PatternStubMatcher(httpStubData)
    }
}
