// Stand-in for the missing shared library: io.ralraro.core.pattern.XMLPattern, XMLTypeData (written from
// their callers).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.fold.XmlElementPatternCase
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLNode
import io.ralraro.core.value.XMLValue

/** An XML element: its name, attribute patterns and child node patterns. */
data class XMLTypeData(
    val name: String = "",
    val realName: String = "",
    val attributes: Map<String, Pattern> = emptyMap(),
    val nodes: List<Pattern> = emptyList(),
)

private const val TYPE_ATTRIBUTE = "ralraro_type"

data class XMLPattern(override val pattern: XMLTypeData, override val typeAlias: String? = null) : Pattern {
    override val typeName: String get() = "xml element ${pattern.name}"

    /** An element that only names its type (ralraro_type) is matched with that type's children and attributes. */
    private fun expanded(resolver: Resolver): XMLTypeData {
        val typeName = (pattern.attributes[TYPE_ATTRIBUTE] as? ExactValuePattern)?.pattern?.toStringLiteral() ?: return pattern
        val referenced = resolver.newPatterns["($typeName)"] as? XMLPattern ?: return pattern
        return pattern.copy(
            attributes = referenced.pattern.attributes + pattern.attributes - TYPE_ATTRIBUTE,
            nodes = referenced.pattern.nodes,
        )
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is XMLNode) return Result.Failure(resolver.mismatchMessages.typeMismatch(this, sampleData))
        val data = expanded(resolver)
        if (sampleData.name.substringAfter(":") != data.realName.substringAfter(":"))
            return Result.Failure(resolver.mismatchMessages.mismatchMessage("element ${data.realName}", "element ${sampleData.name}"))
        val attributeResults = data.attributes.filterKeys { !it.startsWith("xmlns") }.map { (name, attributePattern) ->
            val key = withoutOptionality(name)
            val actual = sampleData.attributes[key]
            when {
                actual == null && isOptional(name) -> Result.Success()
                actual == null -> Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("attribute", key), breadCrumb = key)
                else -> attributePattern.matches(attributePattern.parseOrString(actual.string, resolver), resolver).breadCrumb(key)
            }
        }
        val children = sampleData.childNodes
        val childResults = if (data.nodes.size == 1 && data.nodes.single() !is XMLPattern) {
            val text = children.filterIsInstance<StringValue>().joinToString("") { it.string }
            listOf(data.nodes.single().let { it.matches(it.parseOrString(text, resolver), resolver) })
        } else {
            val elements = children.filterIsInstance<XMLNode>()
            if (elements.size != data.nodes.size)
                listOf(Result.Failure(resolver.mismatchMessages.mismatchMessage("${data.nodes.size} child elements", "${elements.size}")))
            else data.nodes.zip(elements).mapIndexed { index, (childPattern, child) ->
                childPattern.matches(child, resolver).breadCrumb((childPattern as? XMLPattern)?.pattern?.name ?: "[$index]")
            }
        }
        return Result.fromResults(attributeResults + childResults).breadCrumb(data.name)
    }

    private fun Pattern.parseOrString(text: String, resolver: Resolver): Value =
        runCatching { parse(text, resolver) }.getOrElse { StringValue(text) }

    override fun generate(resolver: Resolver): Value {
        val data = expanded(resolver)
        val attributes = data.attributes.filterKeys { !it.endsWith("?") && it != TYPE_ATTRIBUTE }
            .mapValues { (_, p) -> StringValue(resolver.generate(p).toStringLiteral()) }
        val children: List<XMLValue> = data.nodes.map { node ->
            when (val generated = resolver.generate(node)) {
                is XMLValue -> generated
                else -> StringValue(generated.toStringLiteral())
            }
        }
        return XMLNode(data.realName.ifEmpty { data.name }, attributes, children)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = sequenceOf(HasValue(this))
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = emptySequence()
    override fun parse(value: String, resolver: Resolver): Value = XMLNode.parse(value)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is XMLPattern -> if (other.pattern.name == pattern.name) Result.Success()
            else Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            else -> Result.Failure(thisResolver.mismatchMessages.mismatchMessage(typeName, other.typeName))
        }
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    override fun <C, R> accept(visitor: PatternVisitor<C, R>, context: C): R = visitor.xmlElement(XmlElementPatternCase(this, context))
}
