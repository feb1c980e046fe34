/*
 * Wraps a nested request under a key so that it acts as one field of an enclosing object.
 * Resolving, matching, pattern, optionality, width, the scalar flag and the example all come from
 * the inner request.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

data class ParameterRequest(
    val key: String,
    val request: Request
) : Request {
    /**
     * A Resolved result passes through unchanged. A partial result keeps this key around its
     * remaining request. Any other result reports this wrapper, not the inner request, as
     * unresolved.
     */
    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val nested = request.resolve(entry, resolver)
        return when (nested) {
            is Resolution.Resolved -> nested
            is Resolution.PartiallyResolved -> nested.copy(remaining = this.copy(request = nested.remaining))
            else -> Resolution.Unresolved(this)
        }
    }

    override fun toPattern(resolver: Resolver): Pattern? {
        // A null inner pattern gives null. Otherwise the result is a one-field object keyed by the
        // key's last segment, with the optionality marker removed.
        val pattern = request.toPattern(resolver) ?: return null
        val lastSegment = ArazzoSupport.lastSegment(key.withoutOptionality())
        return JSONObjectPattern(mapOf(lastSegment to pattern))
    }

    override fun resolveValue(path: String): ResolvedRequest {
        // The key, without its optionality marker, is appended to the path before the inner
        // request builds its value.
        return request.resolveValue(ArazzoSupport.appendPath(path, key.withoutOptionality()))
    }

    override val pattern get() = request.pattern
    override val isOptional get() = request.isOptional

    override fun getExample(resolver: Resolver): Any? = request.getExample(resolver)

    override val width get() = request.width
    override val isScalar get() = request.isScalar

    override fun matches(entry: PatternEntry, resolver: Resolver): Boolean {
        return request.matches(entry, resolver)
    }
}
