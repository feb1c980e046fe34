/*
 * Identifies a file's API spec format and maps each format to a protocol and a tree node type;
 * only files with OpenAPI extensions are read.
 */
package io.ralraro.studio.internal.core.studio.util

import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

enum class SpecType(val value: String) {
    OPENAPI("openapi"),
    ASYNC_API("asyncapi"),
    ARAZZO("arazzo"),
    SOAP("wsdl");

    fun toProtocol(): RalraroProtocol = when(this) {
        OPENAPI -> RalraroProtocol.HTTP
        ASYNC_API -> RalraroProtocol.HTTP
        ARAZZO -> RalraroProtocol.HTTP
        SOAP -> RalraroProtocol.SOAP
    }

    fun toTreeNodeType(): TreeNodeType = when(this) {
        OPENAPI -> TreeNodeType.File(TreeNodeType.FileType.OPENAPI)
        ASYNC_API -> TreeNodeType.File(TreeNodeType.FileType.ASYNC_API)
        ARAZZO -> TreeNodeType.File(TreeNodeType.FileType.ARAZZO)
        SOAP -> TreeNodeType.File(TreeNodeType.FileType.SOAP)
    }

    override fun toString(): String = value

    companion object Detector {
        fun detect(file: File): SpecType? {
            // This is decided from the extension alone and is case-sensitive, so 'a.wsdl' is SOAP
            // but 'a.WSDL' is not matched here.
            if (file.isFile && file.extension == SOAP.value) return SOAP

            if (!file.isFile || file.extension !in OPENAPI_FILE_EXTENSIONS) return null

            // A read or parse failure, or a root that is not an object, yields null instead of
            // throwing.
            return runCatching {
                val value = file.readValue()
                if (value !is JSONObjectValue) throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
                // The first constant in declaration order whose value is a top-level key wins, so
                // a document with both 'openapi' and 'arazzo' keys is OPENAPI.
                entries.firstOrNull { value.jsonObject.containsKey(it.value) }
            }.getOrNull()
        }
    }
}
