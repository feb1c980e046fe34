/*
 * Orders NullPattern instances after every other pattern, because compareValues ranks false before
 * true; null arguments count as non-null patterns.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern

class NullPatternComparator : Comparator<Pattern> {
    override fun compare(a: Pattern?, b: Pattern?): Int {
        val aIsNullPattern = a is NullPattern
        val bIsNullPattern = b is NullPattern
        return compareValues(aIsNullPattern, bIsNullPattern)
    }
}
