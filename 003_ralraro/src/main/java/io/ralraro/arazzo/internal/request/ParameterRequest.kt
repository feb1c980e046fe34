/*
 * Wraps a child request under a parameter key, passing most calls straight through and adding the
 * key only where patterns or resolved paths are built.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.path.lastSegment
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

data class ParameterRequest(
    val key: String,
    val request: Request
): Request {
    override val isOptional: Boolean
        get() = request.isOptional

    override val pattern: Pattern
        get() = request.pattern

    override fun getResolvedValue(resolver: Resolver): Any? {
        return request.getResolvedValue(resolver)
    }

    override fun getKind(): Int {
        return request.getKind()
    }

    override fun isPrimitive(): Boolean {
        return request.isPrimitive()
    }

    override fun isCompatible(entry: PatternEntry, resolver: Resolver): Boolean {
        return request.isCompatible(entry, resolver)
    }

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        val resolution = request.resolve(entry, resolver)
        // A partial result is rewrapped so the key survives the next pass; a Resolved result is
        // returned as is, and anything else reports this wrapper as Unresolved.
        return when (resolution) {
            is Resolution.Resolved -> resolution
            is Resolution.PartiallyResolved -> resolution.copy(request = copy(request = resolution.request))
            else -> return Resolution.Unresolved(this)
        }
    }

    override fun getResolvedPattern(resolver: Resolver): Pattern? {
        val resolvedPattern = request.getResolvedPattern(resolver) ?: return null
        val cleanKey = lastSegment(key.withoutOptionality())
        // The child's pattern becomes the only property of an object, named by the key after
        // withoutOptionality and lastSegment.
        return JSONObjectPattern(mapOf(cleanKey to resolvedPattern))
    }

    override fun toResolved(key: String): ResolvedRequest {
        // The child resolves under the caller's key joined with this key after withoutOptionality.
        val childKey = this.key.withoutOptionality().let { cleanKey -> joinPaths(key, cleanKey) }
        return request.toResolved(childKey)
    }
}
