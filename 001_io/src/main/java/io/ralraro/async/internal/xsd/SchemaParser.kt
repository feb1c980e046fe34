/*
 * Reads one XSD file from disk and gives three views of it: its targetNamespace, a compiled
 * XSModel, and the list of other schema documents it pulls in. loadModel and loadImports both
 * reparse the file with a hardened DOM builder first. They drop any DOCTYPE and write the document
 * back to text, then hand that text to the Xerces schema loader. Loader errors are only logged at
 * debug level. Each public method rereads the file, so they can be called in any order and share
 * no state beyond the path and the error handler.
 */
package io.ralraro.async.internal.xsd

import io.ralraro.async.internal.xml.schema.ExternalSchema
import io.ralraro.core.log.logger
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.xerces.impl.xs.XMLSchemaLoader
import org.apache.xerces.xs.StringList
import org.apache.xerces.xs.XSImplementation
import org.apache.xerces.xs.XSLoader
import org.apache.xerces.xs.XSModel
import org.apache.xerces.xs.XSNamespaceItem
import org.w3c.dom.DOMError
import org.w3c.dom.DOMErrorHandler
import org.w3c.dom.DOMImplementation
import org.w3c.dom.Document
import org.w3c.dom.DocumentType
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.w3c.dom.bootstrap.DOMImplementationRegistry
import org.w3c.dom.ls.DOMImplementationLS
import org.w3c.dom.ls.LSInput
import org.w3c.dom.ls.LSOutput
import org.w3c.dom.ls.LSSerializer

class SchemaParser(private val schemaPath: String) {

    /**
     * Used by loadModel. Returning false asks the loader to stop processing after a reported
     * error, as the DOMErrorHandler contract defines.
     */
    private val errorHandler = DOMErrorHandler { e: DOMError ->
        logDomError(e)
    }

    /**
     * Parses with the hardened factory, so a DOCTYPE's external DTD is not loaded, though it is
     * not removed here either.
     */
    fun getTargetNamespace(): String? {
        val dbf: DocumentBuilderFactory = newDocumentBuilderFactory()
        val db: DocumentBuilder = dbf.newDocumentBuilder()
        val doc: Document = db.parse(File(schemaPath))
        return findTargetNamespace(doc)
    }

    /**
     * Looks only at the first element among the document's direct children, which is the root. If
     * that element has no targetNamespace attribute, the result is null at once with no further
     * search. A document with no element also yields null.
     */
    private fun findTargetNamespace(doc: Document): String? {
        val children: NodeList = doc.childNodes
        var i: Int = 0
        val l: Int = children.length
        while (i < l) {
            val node: Node = children.item(i)
            if (node.nodeType == Node.ELEMENT_NODE) {
                val tns: Node? = node.attributes?.getNamedItem("targetNamespace")
                return tns?.nodeValue
            }
            i++
        }
        return null
    }

    fun loadModel(): XSModel {
        val registry: DOMImplementationRegistry = DOMImplementationRegistry.newInstance()
        // The cast assumes that the implementation registered for the XS-Loader feature also
        // implements XSImplementation.
        val impl: DOMImplementation = registry.getDOMImplementation("XS-Loader")
        val xsImpl: XSImplementation = impl as XSImplementation
        val xsLoader: XSLoader = xsImpl.createXSLoader(null as StringList?)
        xsLoader.config.setParameter("error-handler", errorHandler)
        // Hand the schema to the loader with its DOCTYPE removed.
        val lsInput: LSInput = createLSInput(registry, schemaPath)
        return xsLoader.load(lsInput)
    }

    /**
     * Parse the XSD, remove any DOCTYPE declaration, and serialize back to string (without DOCTYPE).
     */
    private fun serializeWithoutDoctype(registry: DOMImplementationRegistry, path: String): String {
        val dbf: DocumentBuilderFactory = newDocumentBuilderFactory()
        val db: DocumentBuilder = dbf.newDocumentBuilder()
        val doc: Document = db.parse(File(path))
        val dt: DocumentType? = doc.doctype
        if (dt != null) {
            doc.removeChild(dt)
            logger.debug("Removed DOCTYPE from $path")
        } else {
            logger.debug("No DOCTYPE found in $path")
        }
        // Uses the DOM Load and Save implementation to write the cleaned document into an
        // in-memory StringWriter.
        val ls: DOMImplementationLS = registry.getDOMImplementation("LS") as DOMImplementationLS
        val serializer: LSSerializer = ls.createLSSerializer()
        val output: LSOutput = ls.createLSOutput()
        val sw: StringWriter = StringWriter()
        output.characterStream = sw
        serializer.write(doc, output)
        return sw.toString()
    }

    private fun createLSInput(registry: DOMImplementationRegistry, path: String): LSInput {
        val ls: DOMImplementationLS = registry.getDOMImplementation("LS") as DOMImplementationLS
        val input: LSInput = ls.createLSInput()
        // The loader reads the cleaned text, never the file itself.
        val xml: String = serializeWithoutDoctype(registry, path)
        input.characterStream = StringReader(xml)
        return input
    }

    fun loadImports(): List<ExternalSchema> {
        // The canonical path serves two purposes: it gives the loader a base URI and it identifies
        // the main schema in the result. For example, "a/../main.xsd" and "main.xsd" in the same
        // directory both map to one absolute path.
        val originalCanonicalPath = File(schemaPath).canonicalPath
        val processedContent = preprocessFile(originalCanonicalPath)
        // The cleaned text goes to a temp file. The finally block deletes that file whether or not
        // loading throws.
        val preprocessedFile = Files.createTempFile("preprocessed_", ".xsd").toFile()
        preprocessedFile.writeText(processedContent)

        val xsLoader = XMLSchemaLoader().apply {
            // Logs only, like loadModel's handler, but is attached to this separate loader
            // instance.
            setParameter("error-handler", DOMErrorHandler { e: DOMError ->
                logDomErrorQuietly(e)
            })
        }

        val model = try {
            val ls = DOMImplementationRegistry.newInstance().getDOMImplementation("LS") as DOMImplementationLS
            val input: LSInput = ls.createLSInput().apply {
                characterStream = StringReader(preprocessedFile.readText())
                // The systemId is set to the original file's URI. This makes relative
                // schemaLocation values in imports and includes resolve against the original
                // schema's directory.
                systemId = File(originalCanonicalPath).toURI().toString()
            }
            xsLoader.load(input)
        } finally {
            preprocessedFile.delete()
        }

        // Collect every schema document the model pulled in, except the main schema itself.
        return model.namespaceItems
            .mapNotNull { item ->
                if (item !is XSNamespaceItem) return@mapNotNull null
                // Items without a namespace are skipped entirely, so no-namespace schema documents
                // never appear in the result.
                val namespace = item.schemaNamespace ?: return@mapNotNull null
                val locations = item.documentLocations ?: emptyList()

                locations.map {
                    // Each location is a URI string, and Paths.get(URI) needs a scheme with an
                    // installed file system provider, in practice file URIs. Canonicalising the
                    // path lets the filter below compare it with the main schema's path.
                    val path = Paths.get(URI(it.toString()))
                    val canonicalPath = path.toFile().canonicalPath
                    ExternalSchema(namespace, canonicalPath)
                }
            }.flatten().filter { it.filePath != originalCanonicalPath }
    }

    /**
     * Parses the file, removes any DOCTYPE and serializes the document back to a string.
     */
    private fun preprocessFile(path: String): String {
        // Performs the same hardened parse and DOCTYPE removal as serializeWithoutDoctype. It
        // creates its own registry and logs nothing when no DOCTYPE exists.
        val dbf: DocumentBuilderFactory = newDocumentBuilderFactory()
        val db: DocumentBuilder = dbf.newDocumentBuilder()
        val doc: Document = db.parse(File(path))
        val dt: DocumentType? = doc.doctype
        if (dt != null) {
            doc.removeChild(dt)
            logger.debug("Removed DOCTYPE from $path")
        }
        val registry: DOMImplementationRegistry = DOMImplementationRegistry.newInstance()
        val ls: DOMImplementationLS = registry.getDOMImplementation("LS") as DOMImplementationLS
        val serializer: LSSerializer = ls.createLSSerializer()
        val output: LSOutput = ls.createLSOutput()
        val sw: StringWriter = StringWriter()
        output.characterStream = sw

        serializer.write(doc, output)

        return sw.toString()
    }

    /**
     * Namespace awareness keeps prefixes and targetNamespace attributes meaningful. The disabled
     * features stop external general and parameter entities and the external DTD from being
     * loaded, so a DOCTYPE pointing elsewhere is read without fetching anything.
     */
    private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
        val dbf: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        dbf.isNamespaceAware = true
        dbf.isValidating = false
        dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbf.isXIncludeAware = false
        return dbf
    }

    /**
     * Both handlers only log the message and return false, which asks the loader to stop.
     */
    private fun logDomError(e: DOMError): Boolean {
        logger.debug(e.message)
        return false
    }
    private fun logDomErrorQuietly(e: DOMError): Boolean {
        logger.debug(e.message)
        return false
    }
}
