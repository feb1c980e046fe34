/*
 * Turns a Pattern tree into a tree of Request objects by acting as a PatternVisitor2 whose
 * dispatcher picks the visit method for each node. Each visit hands off to a private resolver that
 * extends the resolver's dictionaryLookupPath for the child: a field key, "[*]" for list items, or
 * "?" for optional bodies. It then recurses through resolve, so each leaf Request is keyed by the
 * path that led to it. The only state is the Resolver carried in PatternVisitorContext, and
 * children receive a new context through withResolver. Pre-resolved patterns bypass the dispatcher
 * entirely.
 */
package io.ralraro.arazzo.internal.engine.expression

import io.ralraro.arazzo.internal.graphql.response.ArrayRequest
import io.ralraro.arazzo.internal.graphql.response.BestOfRequest
import io.ralraro.arazzo.internal.graphql.response.OneOfRequest
import io.ralraro.arazzo.internal.graphql.response.OutputNameMatcher
import io.ralraro.arazzo.internal.graphql.response.PatternRequest
import io.ralraro.arazzo.internal.graphql.response.PreResolvedPattern
import io.ralraro.arazzo.internal.graphql.response.PrimitiveRequest
import io.ralraro.arazzo.internal.graphql.response.Request
import io.ralraro.arazzo.internal.graphql.response.ResolvedObjectPattern
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2

class PatternToRequestResolver(override val dispatcher: PatternDispatcher<Request, Unit>) : PatternVisitor2<Request, Unit> {
    /**
     * Entry point. It wraps the resolver in a context whose data is Unit, because this visitor
     * needs no extra state.
     */
    fun resolve(pattern: Pattern, resolver: Resolver): Request {
        return resolve(pattern, PatternVisitorContext(resolver, Unit))
    }

    /**
     * Recursion point for every child. A PreResolvedPattern supplies its own Request via toRequest
     * and is never dispatched. Anything else goes to the dispatcher, which calls back into one of
     * the visit methods below.
     */
    fun resolve(pattern: Pattern, context: PatternVisitorContext<Unit>): Request {
        if (pattern is PreResolvedPattern) {
            return pattern.toRequest(context.resolver)
        }
        return dispatcher.dispatch(this, pattern, context)
    }

    /**
     * Overrides the interface default, so no typeAlias is ever added to an empty lookup path here;
     * it simply re-enters resolve.
     */
    override fun visitPattern(pattern: Pattern, context: PatternVisitorContext<Unit>): Request {
        return resolve(pattern, context)
    }

    override fun visitScalar(type: ScalarType, context: PatternVisitorContext<Unit>): Request {
        return resolveScalar(type, context)
    }

    override fun visitObject(
        pattern: JSONObjectPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        return resolveObject(pattern, context)
    }

    override fun visitList(
        pattern: ListPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        return resolveList(pattern, context)
    }

    override fun visitJsonArray(
        pattern: JSONArrayPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        return resolveJsonArray(pattern, context)
    }

    override fun visitAny(pattern: AnyPattern, context: PatternVisitorContext<Unit>): Request {
        return resolveAny(pattern, context)
    }

    override fun visitGeneric(
        pattern: Pattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        return resolveGeneric(pattern, context)
    }

    override fun visitEnterprise(
        deferred: DeferredPattern2,
        context: PatternVisitorContext<Unit>
    ): Request {
        return resolveEnterprise(deferred, context)
    }


    private fun resolveScalar(scalar: ScalarType, context: PatternVisitorContext<Unit>): Request {
        // The current lookup path, converted with toPathKey, becomes the leaf's key.
        val pathKey = PatternTraverser.LookupPaths.toPathKey(context.resolver.dictionaryLookupPath)
        val optionalOrArray = PatternTraverser.LookupPaths.hasOptionalOrArray(context.resolver)
        val primitive = PrimitiveRequest(pathKey, scalar, optionalOrArray)
        // The primitive is wrapped in a BestOfRequest, and an OutputNameMatcher built from the
        // same key serves as its score.
        return BestOfRequest(primitive, score = OutputNameMatcher(primitive.key))
    }

    private fun resolveObject(pattern: JSONObjectPattern, context: PatternVisitorContext<Unit>): Request {
        // Each property is resolved with the lookup path extended by its raw key. Only the
        // resulting map key is converted with toPathKey.
        val patternsByKey = pattern.pattern
            .mapValues { (key, pattern) ->
                val context = context.withResolver(context.resolver.updateLookupForParam(key))
                resolve(pattern, context)
            }
            .mapKeys {  (key, _) -> PatternTraverser.LookupPaths.toPathKey(key) }

        // The flag is computed from the object's own resolver, not from any property's child
        // resolver.
        val optionalOrArray = PatternTraverser.LookupPaths.hasOptionalOrArray(context.resolver)
        return ResolvedObjectPattern(pattern, patternsByKey, optionalOrArray)
    }

    private fun resolveList(pattern: ListPattern, context: PatternVisitorContext<Unit>): Request {
        // All list items share the single path step "[*]", so the element pattern resolves to one
        // Request rather than one per index.
        val childContext = context.resolver.updateLookupForParam("[*]")
        // The flag is checked on the parent resolver, before the "[*]" step is appended.
        val optionalOrArray = PatternTraverser.LookupPaths.hasOptionalOrArray(context.resolver)
        return ArrayRequest(pattern, resolve(pattern.pattern, context.withResolver(childContext)), optionalOrArray)
    }

    private fun resolveJsonArray(
        pattern: JSONArrayPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        throw UnsupportedOperationException("Not yet implemented")
    }

    private fun resolveAny(
        pattern: AnyPattern,
        context: PatternVisitorContext<Unit>
    ): Request {
        // Each alternative is resolved with the same unchanged context, so all options share the
        // path of the any-pattern itself.
        val options = pattern.pattern.map { resolve(it, context) }
        val optionalOrArray = PatternTraverser.LookupPaths.hasOptionalOrArray(context.resolver)
        return OneOfRequest(pattern, options, optionalOrArray)
    }


    /**
     * Fallback for the generic case. An OptionalBodyPattern is unwrapped to its real body, and
     * every other pattern becomes a PatternRequest holding the pattern as is.
     */
    private fun resolveGeneric(pattern: Pattern, context: PatternVisitorContext<Unit>): Request {
        if (pattern is OptionalBodyPattern) {
            return resolveOptionalBody(pattern, context)
        }
        logger.debug("Resolving pattern as generic: ${pattern.javaClass.simpleName}")
        val optionalOrArray = PatternTraverser.LookupPaths.hasOptionalOrArray(context.resolver)
        return PatternRequest(pattern, optionalOrArray)
    }

    /**
     * Defers to the interface default, which takes deferred.delegate() and passes it to this
     * class's visitPattern, and from there straight to resolve.
     */
    private fun resolveEnterprise(pattern: DeferredPattern2, context: PatternVisitorContext<Unit>): Request {
        return super.visitEnterprise(pattern, context)
    }

    private fun resolveOptionalBody(pattern: OptionalBodyPattern, context: PatternVisitorContext<Unit>): Request {
        // Takes the first alternative inside the optional body that is not a NoBodyPattern. If
        // every alternative is a NoBodyPattern, error throws IllegalStateException.
        val childPattern = pattern.pattern.pattern.firstNotNullOfOrNull {
            if (it is NoBodyPattern) return@firstNotNullOfOrNull null
            it
        } ?: error("No body pattern found in optional body")

        // Appends "?" to the lookup path to mark the child as optional. For example, a path
        // payload becomes payload?.
        return resolve(childPattern, context.withResolver(context.resolver.copy(dictionaryLookupPath = "${context.resolver.dictionaryLookupPath}?")))
    }
}
