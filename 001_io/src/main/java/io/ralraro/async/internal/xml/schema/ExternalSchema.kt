/*
 * A namespace paired with the path of its schema file.
 */
package io.ralraro.async.internal.xml.schema

data class ExternalSchema(val namespace: String, val filePath: String)
