/*
 * Wraps a pattern so it can become a request, optionally tied to a pointer and a send topic. The
 * factory picks Parameter when a pointer is given and NonParameter otherwise. Each variant builds
 * its own step in createStep, and toRequest wraps that step in a BestOfRequest scored by
 * matchScore. Parameter resolves its delegate with a resolver copied onto its normalized pointer.
 * It then chains that with a PatternRequest carrying the pointer's optionality.
 */
package io.ralraro.arazzo.internal.branch

import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.arazzo.internal.branch.request.BestOfRequest
import io.ralraro.arazzo.internal.branch.request.ChainRequest
import io.ralraro.arazzo.internal.branch.request.ParameterRequest
import io.ralraro.arazzo.internal.branch.request.PatternEntry
import io.ralraro.arazzo.internal.branch.request.PatternRequest
import io.ralraro.arazzo.internal.branch.request.Request
import io.ralraro.arazzo.internal.branch.request.RequestPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.isOptional
import io.ralraro.core.pattern.withoutOptionality

sealed interface ParameterPattern: RequestPattern, DelegatingPattern {
    val sendTopic: String?
    val pointer: String?

    fun createStep(resolver: Resolver): Request

    override fun toRequest(resolver: Resolver): Request {
        val anchor = createStep(resolver)
        // The score lambda rates each candidate PatternEntry against this pattern's pointer and
        // send topic.
        return BestOfRequest(anchor, score = { matchScore(this, it) })
    }

    data class Parameter(
        override val sendTopic: String?,
        val parameterPointer: String,
        override val delegate: Pattern
    ): ParameterPattern, Pattern by delegate {
        /**
         * The optional marker is stripped before normalizing, so the stored pointer never carries
         * it; createStep therefore reads optionality from the raw parameterPointer.
         */
        override val pointer: String = ListMapper.normalize(withoutOptionality(parameterPointer))
        override fun createStep(resolver: Resolver): Request {
            val anchor = Request.create(delegate, resolver.copy(pointer = pointer))
            val patternRequest = PatternRequest(delegate, isOptional(parameterPointer))
            return ParameterRequest(pointer, ChainRequest(anchor, patternRequest))
        }
    }

    data class NonParameter(
        override val sendTopic: String?,
        override val delegate: Pattern
    ): ParameterPattern, Pattern by delegate {
        /**
         * With no pointer, matchScore treats every entry key as matching, so it never returns
         * Int.MIN_VALUE for this variant.
         */
        override val pointer: String? = null
        override fun createStep(resolver: Resolver): Request {
            return Request.create(delegate, resolver)
        }
    }

    companion object {
        fun create(sendTopic: String?, delegate: Pattern, pointer: String?): ParameterPattern {
            if (pointer == null) return NonParameter(sendTopic, delegate)
            return Parameter(sendTopic, pointer, delegate)
        }

        // A matching send topic outranks a matching pointer.
        private fun matchScore(pattern: ParameterPattern, entry: PatternEntry): Int {
            // A null pointer matches any entry; otherwise the entry key is normalized the same way
            // and compared ignoring case.
            val pointerMatches =
                pattern.pointer == null || pattern.pointer.equals(ListMapper.normalize(entry.key), ignoreCase = true)
            // Two null send topics count as equal; scoring 2 also needs the pointer to match.
            if (pointerMatches && entry.pattern is ParameterPattern && (entry.pattern as ParameterPattern).sendTopic == pattern.sendTopic) {
                return 2
            }
            if (pointerMatches) {
                return 1
            }
            // Example: pointer set, entry key normalizes to something else, so the score is
            // Int.MIN_VALUE whatever the send topics are.
            return Int.MIN_VALUE
        }
    }
}
