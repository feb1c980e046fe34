/*
 * Turns a pattern tree into a matching tree of Request objects. Each call to resolve either lets a
 * RequestPattern convert itself or hands the pattern to the injected handler, which calls back
 * into one of the kind-specific methods. Object, list and one-of patterns call resolve again for
 * their children. The Resolver carried in the context holds the dictionary lookup path, which
 * grows by one segment per object field or list level; each request's key and marker flag are read
 * from it.
 */
package io.ralraro.arazzo.internal.pattern.visitor

import io.ralraro.arazzo.internal.branch.request.ArrayRequest
import io.ralraro.arazzo.internal.branch.request.ObjectRequest
import io.ralraro.arazzo.internal.branch.request.OneOfRequest
import io.ralraro.arazzo.internal.branch.request.PatternRequest
import io.ralraro.arazzo.internal.branch.request.PrimitiveRequest
import io.ralraro.arazzo.internal.branch.request.Request
import io.ralraro.arazzo.internal.branch.request.RequestPattern
import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

class PatternResolver(
    private val handler: PatternHandler<Request,Unit>
) : PatternVisitor<Request,Unit> {
    override val dispatcher: PatternHandler<Request, Unit>
        get() = handler

    /**
     * Entry point that takes a bare Resolver. The context data is Unit because this visitor keeps
     * no extra state.
     */
    fun resolve(pattern: Pattern, resolver: Resolver): Request {
        return resolve(pattern, PatternVisitorContext(resolver,Unit))
    }

    /**
     * Replaces the interface default, so on this route the lookup path is never seeded from the
     * type alias and the handler receives the context unchanged.
     */
    override fun resolve(pattern: Pattern, ctx: PatternVisitorContext<Unit>): Request {
        // Patterns that already carry a request form convert themselves directly
        return when(pattern) {
            is RequestPattern ->  pattern.toRequest(ctx.resolver)
            else -> dispatcher.handle(this,pattern,ctx)
        }
    }

    override fun resolveScalar(pattern: ScalarType, ctx: PatternVisitorContext<Unit>): Request {
        // Leaf case with no recursion: the key is the current lookup path converted to a
        // dictionary key.
        return PrimitiveRequest(
            key = PatternEntryCollector.toDictionaryKey(ctx.resolver.dictionaryLookupPath),
            pattern = pattern,
            hasOptionalOrArrayMarker = PatternEntryCollector.hasOptionalOrArrayMarker(ctx.resolver)
        )
    }

    override fun resolveJsonObject(pattern: JSONObjectPattern, ctx: PatternVisitorContext<Unit>): Request {
        // Each field is resolved with the lookup path extended by its own key, so nested fields
        // build longer paths. An empty object yields an empty fields map.
        val children = pattern.pattern.mapValues { (key, child) ->
            resolve(
                child,
                ctx.withResolver(
                    ctx.resolver.updateLookupPath(
                        null,
                        KeyWithPattern(key, child),
                    )
                )
            )
        }.mapKeys { PatternEntryCollector.toDictionaryKey(it.key) }
        // The marker comes from the object's own resolver, not from any child's extended one.
        return ObjectRequest(
            pattern = pattern,
            fields = children,
            hasOptionalOrArrayMarker = PatternEntryCollector.hasOptionalOrArrayMarker(ctx.resolver)
        )
    }

    override fun resolveList(pattern: ListPattern, ctx: PatternVisitorContext<Unit>): Request {
        // The element pattern is resolved once under a [*] segment, so all items share one
        // request. The marker below still reads the list's own resolver, not updateResolver.
        val updateResolver = ctx.resolver.updateLookupPath(
            null,
            KeyWithPattern("[*]",pattern.pattern),
        )
        return ArrayRequest(
            pattern = pattern,
            items = resolve(
                pattern.pattern,
                ctx = ctx.withResolver(updateResolver)
            ),
            hasOptionalOrArrayMarker = PatternEntryCollector.hasOptionalOrArrayMarker(ctx.resolver)
        )
    }


    override fun resolveJsonArray(pattern: JSONArrayPattern, ctx: PatternVisitorContext<Unit>): Request {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun resolveAny(pattern: AnyPattern, ctx: PatternVisitorContext<Unit>): Request {
        // Alternatives are resolved in their original order with the same context, so the choice
        // itself adds no path segment.
        return OneOfRequest(
            pattern = pattern,
            realPatterns = pattern.pattern.map { resolve(it, ctx) },
            hasOptionalOrArrayMarker = PatternEntryCollector.hasOptionalOrArrayMarker(ctx.resolver)
        )
    }

    /**
     * Fallback the handler can pick. It wraps the pattern as is and visits no children.
     */
    override fun resolveGeneric(pattern: Pattern, ctx: PatternVisitorContext<Unit>): Request {
        logger.debug("Resolving pattern as generic: ${pattern::class.java.simpleName}",)
        return PatternRequest(
            pattern = pattern,
            hasOptionalOrArrayMarker = PatternEntryCollector.hasOptionalOrArrayMarker(ctx.resolver)
        )
    }
}
