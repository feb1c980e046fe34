package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.Pattern

/**
 * Where a value walk stands: the resolution context of the current value and the pattern it is
 * expected to follow.
 */
class MatchContext(context: MatcherResolutionContext, expectedPattern: Pattern) {
    val resolutionContext: MatcherResolutionContext = context
    val pattern: Pattern = expectedPattern
}
