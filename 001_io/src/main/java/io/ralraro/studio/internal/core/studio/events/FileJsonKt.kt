/*
 * Reads a file's whole text and decodes it as JSON into the requested type.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

inline fun <reified T> File.readJson(): T = Json.decodeFromString(this.readText())
