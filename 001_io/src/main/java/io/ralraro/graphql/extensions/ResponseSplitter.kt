/*
 * Splits one combined GraphQL response into one response per operation and trims each body to the
 * fields that operation selected. splitResponses moves each mapped field's value into its own data
 * object and then filters it through a new splitter built for that field's operation. filterFields
 * prefixes keys with their dotted paths, keeps only those listed in fieldPaths, and then strips
 * the prefixes, because the matching needs full paths.
 */
package io.ralraro.graphql.extensions

import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

internal class ResponseSplitter(private val operation: GraphQLQueryExpander, val response: HttpResponse) {
    fun splitResponses(): List<HttpResponse> {
        // A body that is not a JSON object yields no responses.
        val rootBody = response.body as? JSONObjectValue ?: return emptyList()

        return operation.mapFieldsToOperations().map {
            // The value is read under responseKey from the combined data but stored under
            // fieldName; Map.getValue throws if that key is missing.
            val newResponseBody = JSONObjectValue(mapOf("data" to JSONObjectValue(mapOf(it.value.fieldName to rootBody.getJSONObjectValue("data").jsonObject.getValue(it.value.responseKey())))))
            response.copy(body = ResponseSplitter(GraphQLQueryExpander(it.value.operation), response.copy(body = newResponseBody)).filterFields())
        }
    }

    fun filterFields(): JSONObjectValue {
        val responseBody = response.body as JSONObjectValue
        val fields = operation.fieldPaths
        val queryField = operation.firstField
        // The lookup uses the first field's name, not its alias; a missing path leaves data null.
        val data = responseBody.findFirstChildByPath("data.${queryField.name}")?.let {
            when (it) {
                is JSONObjectValue -> prefixKeys(it).let { retainFields(it, fields) }.let { stripKeyPrefixes(it) }
                is JSONArrayValue -> prefixKeys(it).let { retainFields(it, fields) }.let { stripKeyPrefixes(it) }
                else -> it
            }
        }
        // The kept value goes back under the alias when one is set, else under the name.
        val dataField = if (data != null) mapOf("data" to JSONObjectValue(mapOf((queryField.alias ?: queryField.name) to data))) else emptyMap()
        val errorField = (responseBody.findFirstChildByPath("errors")?.let { mapOf("errors" to it) } ?: emptyMap())

        // With neither data nor errors the body is returned as is; otherwise only those two keys
        // remain.
        return if (dataField.isEmpty() && errorField.isEmpty())  responseBody else responseBody.copy(dataField + errorField)
    }

    // Rewrites every key as its dotted path from the root, so nested keys can be matched against field paths
    private fun prefixKeys(obj: JSONObjectValue, prefix: String = ""): JSONObjectValue {
        // Keys are renamed before values are mapped, so each nested call gets the full path:
        // {"a":{"b":{"c":1}}} yields keys a, a.b and a.b.c.
        return obj.copy(obj.jsonObject.mapKeys { "$prefix${it.key}" }.mapValues {
            when (val v = it.value) {
                is JSONObjectValue -> prefixKeys(v, "${it.key}.")
                is JSONArrayValue -> prefixKeys(v, "${it.key}.")
                else -> v
            }
        })
    }

    /**
     * Array elements reuse the array's prefix, so "a":[{"b":1}] yields key a.b.
     */
    private fun prefixKeys(obj: JSONArrayValue, prefix: String = ""): JSONArrayValue {
        return obj.copy(obj.list.map {
            when(it) {
                is JSONObjectValue -> prefixKeys(it, prefix)
                else -> it
            }
        })
    }

    /**
     * A key survives only if its full path is listed, so a parent path must be present for its
     * children to be kept.
     */
    private fun retainFields(obj: JSONObjectValue, fields: List<String>): JSONObjectValue {
        return obj.copy(obj.jsonObject
            .filter { fields.contains(it.key) }
            .mapValues {
                when (val v = it.value) {
                    is JSONObjectValue -> retainFields(v, fields)
                    is JSONArrayValue -> retainFields(v, fields)
                    else -> v
                }
            }
        )
    }

    private fun retainFields(obj: JSONArrayValue, fields: List<String>): JSONArrayValue {
        return obj.copy(obj.list.map {
            when(it) {
                is JSONObjectValue -> retainFields(it, fields)
                else -> it
            }
        })
    }

    private fun stripKeyPrefixes(obj: JSONObjectValue): JSONObjectValue {
        return obj.copy(
            obj.jsonObject.mapKeys {
                // Keeping the text after the last dot turns a.b.c back into c.
                it.key.split(".").last()
            }.mapValues {
                when (val v = it.value) {
                    is JSONObjectValue -> stripKeyPrefixes(v)
                    is JSONArrayValue -> stripKeyPrefixes(v)
                    else -> v
                }
            }
        )
    }

    private fun stripKeyPrefixes(obj: JSONArrayValue): JSONArrayValue {
        return obj.copy(
            obj.list.map {
                when (it) {
                    is JSONObjectValue -> stripKeyPrefixes(it)
                    else -> it
                }
            }
        )
    }
}
