// Stand-in for the missing shared library: io.ralraro.core.value XML values (XMLNode, CDATAValue)
// (written from their callers). XML text is read with the JDK DOM parser.
package io.ralraro.core.value

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.XMLPattern
import io.ralraro.core.pattern.XMLTypeData
import io.ralraro.core.value.fold.ValueVisitor
import io.ralraro.core.value.fold.XmlAttribute
import io.ralraro.core.value.fold.XmlElementValueCase
import io.ralraro.core.value.fold.XmlValueChild
import org.w3c.dom.CDATASection
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.Text
import javax.xml.parsers.DocumentBuilderFactory

data class CDATAValue(val string: String) : XMLValue {
    override val httpContentType: String = "text/xml"
    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String = "<![CDATA[$string]]>"
    override fun toUnformattedString(): String = string
    override fun displayableType(): String = "cdata"
    override fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    override fun type(): Pattern = StringPattern()
    override fun specificity(): Int = 1
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toStringValue(): StringValue = StringValue(string)
    override fun toNativeValue(): Any = string
}

/** An XML element with its attributes and child nodes. */
data class XMLNode(
    val name: String,
    val attributes: Map<String, StringValue> = emptyMap(),
    val childNodes: List<XMLValue> = emptyList(),
) : XMLValue {
    override val httpContentType: String = "text/xml"

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String {
        val attrs = attributes.entries.joinToString("") { (k, v) -> " $k=\"${escape(v.string)}\"" }
        if (childNodes.isEmpty()) return "<$name$attrs/>"
        val body = childNodes.joinToString("") {
            when (it) {
                is StringValue -> escape(it.string)
                else -> it.toStringLiteral()
            }
        }
        return "<$name$attrs>$body</$name>"
    }
    override fun displayableType(): String = "xml"
    override fun exactMatchElseType(): Pattern =
        XMLPattern(XMLTypeData(name, name, attributes.mapValues { ExactValuePattern(it.value) }, childNodes.map { it.exactMatchElseType() }))
    override fun type(): Pattern = XMLPattern(XMLTypeData(name, name))
    override fun specificity(): Int = 1 + childNodes.sumOf { it.specificity() }
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Any = toStringLiteral()

    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R =
        visitor.xmlElement(
            XmlElementValueCase(
                this,
                context,
                attributes.map { (k, v) -> XmlAttribute(k, v) },
                childNodes.mapIndexed { i, v -> XmlValueChild(i, v) },
            ) { attrs, children ->
                XMLNode(name, attrs.associate { it.name to it.value }, children.sortedBy { it.index }.map { it.value })
            }
        )

    override fun toString(): String = toStringLiteral()

    companion object {
        private fun escape(s: String): String =
            s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun parse(xml: String): XMLNode {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            val document = try {
                factory.newDocumentBuilder().parse(xml.trim().byteInputStream())
            } catch (e: Exception) {
                throw ContractException("Could not parse XML: ${e.message}", exceptionCause = e)
            }
            return fromElement(document.documentElement)
        }

        private fun fromElement(element: Element): XMLNode {
            val attrs = (0 until element.attributes.length).map { element.attributes.item(it) }
                .associate { it.nodeName to StringValue(it.nodeValue) }
            val children = (0 until element.childNodes.length).mapNotNull { i ->
                val node: Node = element.childNodes.item(i)
                when (node) {
                    is CDATASection -> CDATAValue(node.data)
                    is Text -> node.data.takeIf { it.isNotBlank() }?.let { StringValue(it.trim()) }
                    is Element -> fromElement(node)
                    else -> null
                }
            }
            return XMLNode(element.tagName, attrs, children)
        }
    }
}
