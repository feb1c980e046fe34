/*
 * Turns a pattern tree into a matching tree of Request objects by walking it as a PatternVisitor.
 * Each call to dispatchPattern turns a LookupPattern straight into its own request. Any other
 * pattern goes to the injected invoker, which calls back the dispatch method that fits the
 * pattern's type. Object keys and list items update the resolver's lookup path before recursing,
 * so each child request is built with the lookup key of where it sits. Every request also records
 * whether the resolver at that level has the lookup flag.
 */
package io.ralraro.arazzo.internal.pathpattern

import io.ralraro.arazzo.internal.request.ArrayRequest
import io.ralraro.arazzo.internal.request.LookupPattern
import io.ralraro.arazzo.internal.request.ObjectRequest
import io.ralraro.arazzo.internal.request.OneOfRequest
import io.ralraro.arazzo.internal.request.PatternRequest
import io.ralraro.arazzo.internal.request.PrimitiveRequest
import io.ralraro.arazzo.internal.request.Request
import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import lookup.hasLookupFlag
import lookup.toLookupKey

class PatternResolver2(override val dispatcher: PatternInvoker<Request, Unit>) : PatternVisitor<Request, Unit> {
    fun resolve(pattern: Pattern, resolver: Resolver) = dispatchPattern(pattern, PatternVisitorContext(resolver, Unit))
    /**
     * Overrides the interface default, so the root type alias is never put on the lookup path
     * here. LookupPattern is checked first so it builds its own request instead of reaching the
     * invoker.
     */
    override fun dispatchPattern(pattern: Pattern, context: PatternVisitorContext<Unit>): Request {
        if(pattern is LookupPattern) return pattern.toRequest(context.resolver)
        return dispatcher(this, pattern, context)
    }
    override fun dispatchScalar(
        pattern: ScalarType,
        context: PatternVisitorContext<Unit>
    ): Request {
        return PrimitiveRequest(
            context.resolver.dictionaryLookupPath.toLookupKey(),
            pattern,
            context.resolver.hasLookupFlag()
        )
    }

    override fun dispatchJsonObject(
        pattern: JSONObjectPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        // Each child is resolved with a resolver whose lookup path is updated with that child's
        // key and pattern. Keys are turned into lookup keys only after the children are built. The
        // object request takes the parent resolver's flag, not the children's.
        return pattern.pattern.mapValues { (key, child) ->
            val resolver = context.resolver.updateLookupPath(null, KeyWithPattern(key, child))
            context.withResolver(resolver).let { dispatchPattern(child, it) }
        }.mapKeys { it.key.toLookupKey() }.let { ObjectRequest(pattern, it, context.resolver.hasLookupFlag()) }
    }

    override fun dispatchList(
        pattern: ListPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        // A list has one element pattern, so the path is extended once with the wildcard key [*].
        // Only a single child request is built for all items.
        val resolver = context.resolver.updateLookupPath(null, KeyWithPattern("[*]", pattern.pattern))
        return ArrayRequest(pattern, dispatchPattern(pattern.pattern, context.withResolver(resolver)), context.resolver.hasLookupFlag())
    }


    override fun dispatchJsonArray(
        pattern: JSONArrayPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun dispatchAny(
        pattern: AnyPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        // Every alternative is resolved with the same unchanged context, so all options share the
        // current lookup path.
        return pattern.pattern.map {
            dispatchPattern(it, context)
        }.let { OneOfRequest(pattern, it, context.resolver.hasLookupFlag()) }
    }

    override fun dispatchGeneric(
        pattern: Pattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        // Patterns without a specific handler become a PatternRequest with no child requests.
        logger.debug("Resolving pattern as generic: ${pattern::class.java.simpleName}")
        return PatternRequest(pattern, context.resolver.hasLookupFlag())
    }

}
