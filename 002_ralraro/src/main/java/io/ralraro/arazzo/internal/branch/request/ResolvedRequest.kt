/*
 * Builds and holds a request whose value is already settled: the factory turns a schema reference
 * into a resolution value, and every Request query then gets a fixed answer. resolve wraps this
 * same object, nest returns it unchanged, exampleValue hands back the stored resolution and
 * asPattern yields null.
 */
package io.ralraro.arazzo.internal.branch.request

import io.ralraro.arazzo.internal.util.ListMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutPatternDelimiters

data class ResolvedRequest(
    override val pattern: Pattern,
    override val isOptional: Boolean,
    val resolution: Any,
    val entries: List<PatternEntry>
) : Request {
    companion object Factory {
        // A reference ending in "outputs" is narrowed to its header or body part
        fun create(schema: String, pattern: Pattern, optional: Boolean, entries: List<PatternEntry>): ResolvedRequest {
            if(!schema.contains("outputs")) return ResolvedRequest(pattern, optional, schema, entries)

            // substringBefore cuts at the first "outputs", so "$steps.a.outputs.b" gives source
            // "$steps.a.outputs" and passes ".b" on to normalize.
            val source = schema.substringBefore("outputs") + "outputs"
            val index  = ListMapper.normalize(schema.substringAfter("outputs"))
            val base   = ListMapper.combine(source, index)

            return if (!schema.endsWith("outputs")) {
                ResolvedRequest(pattern, optional, base, entries)
            } else {
                // A null alias, or any alias other than "header" once its delimiters are stripped,
                // selects "body".
                val section = pattern.typeAlias?.let { withoutPatternDelimiters(it) }.let { if (it == "header") "header" else "body" }
                ResolvedRequest(pattern, optional, ListMapper.combine(base, section), entries)
            }
        }
    }

    /**
     * Collects each entry's asyncDep names once, in order of first appearance.
     */
    val keys: List<String> = entries.flatMap { it.asyncDep }.distinct()
    override val isLeaf: Boolean get() = false
    override val partCount: Int get() = 0

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution = Resolution.Resolved(this)
    override fun exampleValue(resolver: Resolver): Any = resolution
    override fun asPattern(resolver: Resolver): Pattern? = null
    override fun nest(key: String): ResolvedRequest = this
}
