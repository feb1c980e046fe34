/*
 * Decides by extension, case-insensitively, whether a file or path is GraphQL: "Schema.GRAPHQLS"
 * matches and "schema.json" does not.
 */
package io.ralraro.graphql.files

import java.io.File

private val graphQlExtensions: Set<String> = setOf("graphqls", "graphql")

fun File.isGraphQlFile(): Boolean = this.extension.lowercase() in graphQlExtensions

fun String.isGraphQlFile(): Boolean = File(this).isGraphQlFile()

@JvmName("isGraphQlFileOf")
fun isGraphQlFile(file: File): Boolean = file.isGraphQlFile()

@JvmName("isGraphQlPath")
fun isGraphQlFile(path: String): Boolean = path.isGraphQlFile()
