package io.ralraro.enterprise.matching

/** A matcher that pins one exact value; it drives resolution first in a composite. */
interface ValueMatcher : Matcher

/** A matcher that narrows a pattern (a regex), tried after value matchers. */
interface PatternMatcher : Matcher

/** A matcher that fixes a data type, tried after pattern matchers. */
interface TypeMatcher : Matcher
