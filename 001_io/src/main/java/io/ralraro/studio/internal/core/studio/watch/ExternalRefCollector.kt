/*
 * Walks a JSON value tree depth-first and collects the file part of every string-valued "$ref".
 * Refs that point inside the same document are skipped.
 */
package io.ralraro.studio.internal.core.studio.watch

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class ExternalRefCollector {
    fun collectRefs(document: Value): Set<String> = buildSet {
        collectRefsInto(document, this)
    }

    private fun collectRefsInto(node: Value, refs: MutableSet<String>) {
        when (node) {
            is JSONArrayValue -> node.list.forEach { collectRefsInto(it, refs) }
            is JSONObjectValue -> {
                node.jsonObject.forEach { (key, value) ->
                    if (key == "\$ref" && value is StringValue) {
                        extractFileRef(value.string)?.let(refs::add)
                    }
                    collectRefsInto(value, refs)
                }
            }
        }
    }

    /**
     * For example, "pet.json#/Pet" gives "pet.json", "#/defs/x" gives null, and a ref with only
     * whitespace before '#' gives null.
     */
    private fun extractFileRef(ref: String): String? {
        if (ref.startsWith("#")) return null

        val file = ref.substringBefore('#')
        return file.takeIf(String::isNotBlank)
    }
}
