/*
 * Routes a matcher value to the factory that can build a matcher from it. createRegistry gathers
 * factories found by ServiceLoader plus those passed in. It puts labelled factories into a key map
 * and the rest into an ordered fallback list. match first tries a $key(arguments) string against
 * the key map, then the fallbacks in turn. matchAll instead offers a whole map of values to every
 * factory that claims its keys and combines their results.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.listFold
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class MatcherRegistry(
    private val keyedFactories: ConcurrentHashMap<String, MatcherFunction> = ConcurrentHashMap(),
    private val fallbackFactories: CopyOnWriteArrayList<MatcherFunction> = CopyOnWriteArrayList()
) {
    companion object {
        private const val keyPrefix = "$"
        // Matches keyed matcher expressions of the form $key(arguments).
        private val keyPattern = Regex("^\\${keyPrefix}(\\w+)\\((.*)\\)$")

        /**
         * Service-loaded factories are visited before the given list, so a passed-in factory whose
         * label equals a discovered one throws instead of replacing it.
         */
        fun createRegistry(factories: List<MatcherFunction>): MatcherRegistry {
            val resolvedKeyed = ConcurrentHashMap<String, MatcherFunction>()
            val resolvedFallback = CopyOnWriteArrayList<MatcherFunction>()

            ServiceLoader.load(MatcherFunction::class.java).plus(factories).forEach { factory ->
                val label = factory.label
                if (label != null) {
                    if (resolvedKeyed.containsKey(label)) {
                        throw IllegalArgumentException("Duplicate matcher key: $label")
                    }
                    resolvedKeyed[label] = factory
                } else {
                    resolvedFallback.add(factory)
                }
            }

            return MatcherRegistry(resolvedKeyed, resolvedFallback)
        }

        fun parseKeyedValue(value: Value): Pair<String, StringValue>? {
            return when (value) {
                is StringValue -> {
                    // The cheap prefix check skips the regex for ordinary strings.
                    if (!value.string.startsWith(keyPrefix)) return null
                    val match = keyPattern.find(value.string) ?: return null

                    // The greedy group keeps everything up to the last closing parenthesis, so
                    // "$regex(a(b))" yields key "regex" and inner "a(b)".
                    val key = match.groupValues[1]
                    val inner = match.groupValues[2]
                    key to StringValue(inner)
                }
                else -> null
            }
        }
    }

    fun match(name: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<out Matcher>? {
        // A parsed key with no registered factory is not an error: control falls through to the
        // fallbacks, which receive the original unparsed value.
        parseKeyedValue(value)?.let { (key, inner) ->
            if (keyedFactories.containsKey(key)) {
                return keyedFactories.getValue(key).resolveValue(name, inner, context)
            }
        }

        // Fallbacks are tried in list order and the first one that yields a matcher wins. A null
        // overall result means no factory applied.
        return fallbackFactories.firstNotNullOfOrNull { factory ->
            factory.resolveValue(name, value, context).withDefault(null, ::identity)
        }?.let { HasValue(it) }
    }

    fun matchAll(name: BreadCrumb, values: Map<String, Value>, context: MatcherContext): ReturnValue<List<Matcher>> {
        // Keyed factories come first, in the map's unspecified iteration order, then the fallbacks
        // in list order. listFold merges the per-factory results into one ReturnValue holding the
        // list.
        return (keyedFactories.values + fallbackFactories).filter {
            it.hasMatchingKeys(name, values)
        }.map {
            // The cast widens each factory's own matcher type so that all results share one list
            // type.
            it.resolveMap(name, values, context).ifValue { matcher -> matcher as Matcher }
        }.listFold()
    }

    private fun identity(value: Matcher): Matcher = value
}
