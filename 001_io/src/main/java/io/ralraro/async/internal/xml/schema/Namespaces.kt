/*
 * Reads a schema document with SAX and records the targetNamespace and the "xmlns:" prefix
 * declarations of its schema element. parse runs the private handler over the whole document and
 * then copies the handler's two fields into a Namespaces value. resolvePrefix looks prefixes up in
 * that map. Only elements named exactly "xs:schema" or "schema" are inspected, so a schema root
 * with any other prefix gives a null target namespace and an empty map.
 */
package io.ralraro.async.internal.xml.schema

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

data class Namespaces(
    val targetNamespace: String?,
    val namespacePrefixLookupMap: Map<String, String>
) {
    /**
     * Returns null for an undeclared prefix. A default "xmlns" declaration has no colon and is
     * never stored.
     */
    fun resolvePrefix(prefix: String): String? {
        return namespacePrefixLookupMap[prefix]
    }

    companion object {
        fun parse(uri: String): Namespaces {
            val handler = NamespaceHandler()
            val factory = SAXParserFactory.newInstance().apply {
                // External entities and DTDs are not needed to read namespace declarations
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            val saxParser: SAXParser = factory.newSAXParser()
            // The factory is not set to be namespace aware, so the xmlns declarations reach
            // startElement as ordinary attributes.
            saxParser.parse(uri, handler)

            return Namespaces(
                targetNamespace = handler.getTargetNamespace(),
                namespacePrefixLookupMap = handler.getNamespacePrefixLookupMap()
            )
        }

        private class NamespaceHandler : DefaultHandler() {
            private var targetNamespace: String? = null
            private val namespacePrefixLookupMap: MutableMap<String, String> = mutableMapOf()

            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
                // If more than one element matches, later ones overwrite targetNamespace and
                // replace prefixes already in the map.
                if (qName == "xs:schema" || qName == "schema") {
                    this.targetNamespace = attributes?.getValue("targetNamespace")

                    for (i in 0 until attributes!!.length) {
                        val qName = attributes.getQName(i)!!

                        if (qName.startsWith("xmlns:")) {
                            // "xmlns:tns" has six characters before the prefix, so substring(6)
                            // gives "tns".
                            val prefix = qName.substring(6)
                            val namespace = attributes.getValue(i)
                            this.namespacePrefixLookupMap[prefix] = namespace
                        }
                    }
                }
            }

            fun getTargetNamespace(): String? = this.targetNamespace
            fun getNamespacePrefixLookupMap(): Map<String, String> = this.namespacePrefixLookupMap
        }
    }
}
