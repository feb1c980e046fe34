/*
 * Parses a GraphQL query string once and answers questions about the first operation definition in
 * it: its top-level fields, the nested field paths under the first field, and where __typename is
 * selected. It can rewrite that operation in three ways. It can strip __typename from selection
 * sets that also select other things and reprint the result with AstPrinter. It can inline
 * variable values into hand-built query text. It can split each top-level field into its own
 * GraphQLOperation and pair it with a copy of the HTTP request that carries that operation's
 * query. Every accessor re-reads operationDefinition from the parsed document.
 */
package io.ralraro.graphql.extensions

import graphql.language.AstPrinter
import graphql.language.Document
import graphql.language.Field
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectValue
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.VariableDefinition
import graphql.language.VariableReference
import graphql.parser.Parser
import io.ktor.http.quote
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.response.GraphQLOperation
import io.ralraro.graphql.response.GraphQLTypes

/**
 * Holds only the raw text and its parsed Document; all other answers are computed on demand from
 * these two.
 */
internal class GraphQLQueryExpander(
    val queryString: String
) {
    /**
     * Parsing happens at construction, so a syntactically invalid query fails when the expander is
     * created, with the parser's own exception rather than a ContractException.
     */
    private val document: Document = Parser().parseDocument(queryString)
    /**
     * Casts the first top-level selection to Field, so the operation must open with a plain field
     * rather than a fragment.
     */
    val firstField: Field
        get() = operationDefinition.selectionSet.selections.first() as Field

    /**
     * Counts every top-level selection, including fragment spreads and inline fragments, not only
     * fields.
     */
    val hasMultipleFields: Boolean
        get() = operationDefinition.selectionSet.selections.size > 1

    // True when every top-level selection is a plain field whose only sub-selection is a bare __typename
    val hasOnlyTypenameWrappers: Boolean
        get() {
            val selections = operationDefinition.selectionSet.selections
            val fields = selections.filterIsInstance<Field>()
            // Comparing sizes rejects any operation with a top-level fragment, since those are
            // dropped by filterIsInstance.
            if (fields.isEmpty() || fields.size != selections.size) return false

            return fields.all { field ->
                if (field.directives.isNotEmpty()) return@all false
                // A leaf field with no sub-selection cannot be a wrapper.
                val nested = field.selectionSet?.selections ?: return@all false
                // singleOrNull yields null for zero or several nested selections, which then fails
                // the cast and returns false; so `user { __typename }` passes and `user {
                // __typename id }` does not.
                nested.singleOrNull().let { selection ->
                    val typeNameField = selection as? Field ?: return@all false
                    typeNameField.name == "__typename" && typeNameField.alias == null &&
                        typeNameField.arguments.isEmpty() && typeNameField.directives.isEmpty() &&
                        typeNameField.selectionSet == null
                }
            }
        }

    /**
     * Covers only the subtree of the first top-level field; the field's own name is not part of
     * any path.
     */
    val fieldPaths: List<String>
        get() = collectFieldPaths(firstField)

    /**
     * The first OperationDefinition in document order is used, so later operations are ignored; a
     * document holding only fragments raises ContractException.
     */
    private val operationDefinition: OperationDefinition
        get() = document.definitions
            .filterIsInstance<OperationDefinition>()
            .firstOrNull() ?: throw ContractException("Definition not found in request")

    fun printWithoutTypename(): String {
        val def = operationDefinition
        val selectionSet = def.selectionSet
        // With nothing to strip, the original text is returned as written, so AstPrinter's
        // reformatting only happens when something actually changes.
        if (!shouldStripTypename(selectionSet)) return queryString
        val updatedDef = def.transform { builder ->
            builder.selectionSet(removeTypenameFields(def.selectionSet))
        }

        // The identity check replaces only the rewritten operation and keeps fragments and other
        // definitions in their original order.
        val updatedDefinitions = document.definitions.map { if (it === def) updatedDef else it }
        val updatedDocument = Document.newDocument()
            .definitions(updatedDefinitions)
            .build()

        return AstPrinter.printAst(updatedDocument)
    }

    fun createRequests(
        requestBody: JSONObjectValue,
        httpRequest: HttpRequest
    ): Map<GraphQLOperation, HttpRequest> {
        // Each top-level field becomes its own request; the original body entries are kept and
        // "query" is overwritten, because the right side of Map plus wins on a shared key.
        return mapFieldsToOperations().values.map { operation ->
            operation to httpRequest.copy(
                body = JSONObjectValue(
                    requestBody.jsonObject + mapOf("query" to StringValue(operation.query))
                )
            )
        }.toMap()
    }

    fun inlineVariables(variables: Map<String, Value>): String {
        // Without variables, the original text is returned instead of the rebuilt form.
        if (variables.isEmpty()) return queryString

        val definition = operationDefinition
        val variableDefinitions = definition.variableDefinitions.associateBy { it.name }
        // Any operation other than query or subscription is printed as mutation.
        val operationName = when (definition.operation) {
            OperationDefinition.Operation.QUERY -> "query"
            OperationDefinition.Operation.SUBSCRIPTION -> "subscription"
            else -> "mutation"
        }
        // Only Field selections are printed at this level; each formatted field ends with a
        // trailing space.
        val body = definition.selectionSet.getSelectionsOfType(Field::class.java).joinToString(" ") {
            formatField(it, variables, variableDefinitions)
        }

        return wrapInBlock(body, operationName)
    }

    fun mapFieldsToOperations(): Map<Field, GraphQLOperation> {
        val definition = operationDefinition
        val fields = definition.selectionSet.selections.filterIsInstance<Field>()

        // An operation whose top level holds only fragments also lands here, since those
        // selections are filtered out.
        if (fields.isEmpty()) {
            throw ContractException("No query found in the request definition (empty selection set)")
        }

        // associateWith keeps the fields in query order.
        return fields.associateWith { GraphQLOperation.create(it, definition) }
    }

    private fun formatField(
        field: Field,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String {
        val argumentsString = if (field.arguments.isEmpty()) "" else "(${formatArguments(field, variables, variableDefinitions)})"
        val selectionSet = field.selectionSet
        val selectionString = selectionSet?.let { "{ ${formatSelections(it, variables, variableDefinitions)} }" } ?: ""
        val aliasPrefix = field.alias?.let { "$it: " } ?: ""

        // For `user { id }` this yields "user {  id } ": formatSelections indents its first level
        // by one space inside the braces.
        return "$aliasPrefix${field.name}$argumentsString $selectionString "
    }

    private fun collectFieldPaths(field: Field, prefix: String = ""): List<String> {
        val selections = field.selectionSet?.selections ?: return emptyList()
        // Children come before their parent, so `address { city }` contributes "address.city" and
        // then "address".
        return selections.filterIsInstance<Field>().flatMap { sub ->
            val currentPath = "$prefix${sub.name}"
            collectFieldPaths(sub, "$currentPath.") + currentPath
        }
    }

    private fun formatSelections(
        selectionSet: SelectionSet,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>,
        indent: String = " "
    ): String {
        // Siblings are joined by newlines, and each deeper level adds two spaces to the indent.
        return selectionSet.getSelectionsOfType(Field::class.java).joinToString("\n") { field ->
            val aliasPrefix = field.alias?.let { "$it: " } ?: ""
            val args = if (field.arguments.isEmpty()) "" else "(${formatArguments(field, variables, variableDefinitions)})"
            val nestedSelections = field.selectionSet?.let {
                formatSelections(it, variables, variableDefinitions, "$indent  ")
            }

            when {
                // A field whose nested set prints blank, such as one holding only fragments, is
                // printed without braces.
                !nestedSelections.isNullOrBlank() ->
                    "$indent$aliasPrefix${field.name}$args {\n$nestedSelections\n$indent}"
                else -> "$indent$aliasPrefix${field.name}$args"
            }
        }
    }

    // Drops __typename fields from selection sets that also select other things, recursing into nested fields
    private fun removeTypenameFields(selectionSet: SelectionSet): SelectionSet {
        // Fragments count as non-__typename selections, so `{ __typename ...F }` loses its
        // __typename.
        val hasNonTypenameField = selectionSet.selections.any { selection ->
            !(selection is Field && selection.name == "__typename")
        }
        val newSelections = selectionSet.selections.mapNotNull { selection ->
            when {
                selection !is Field -> selection
                // A set that selects only __typename keeps it, since an empty selection set is not
                // valid GraphQL.
                hasNonTypenameField && selection.name == "__typename" -> null
                else -> selection.transform { builder ->
                    selection.selectionSet?.let { builder.selectionSet(removeTypenameFields(it)) }
                }
            }
        }

        return selectionSet.transform { builder -> builder.selections(newSelections) }
    }

    // True if any selection set in the tree mixes __typename with other selections
    private fun shouldStripTypename(selectionSet: SelectionSet): Boolean {
        val selections = selectionSet.selections
        // Recursion below follows only fields, so __typename mixed inside an inline fragment does
        // not trigger stripping here.
        val hasNonTypename = selections.any { !(it is Field && it.name == "__typename") }
        val hasTypename = selections.any { it is Field && it.name == "__typename" }

        if (hasNonTypename && hasTypename) return true
        return selections.filterIsInstance<Field>().any { field ->
            field.selectionSet?.let { shouldStripTypename(it) } == true
        }
    }

    /**
     * Unwraps list and non-null wrappers down to the named type; for example, [ID!]! goes NonNull,
     * List, NonNull, and ends at "ID".
     */
    private fun getTypeName(type: Type<*>): String = when (type) {
        is ListType -> getTypeName(type.type)
        is NonNullType -> {
            if (type.type is ListType) getTypeName(type.type) else (type.type as TypeName).name
        }

        else -> (type as TypeName).name
    } ?: ""

    private fun formatArguments(
        field: Field,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String {
        // Arguments are joined with a bare comma. Object literals recurse, other literals go
        // through GraphQLTypes.resolveValue, and variable references are looked up in the supplied
        // map.
        return field.arguments.joinToString(",") { argument ->
            val value = argument.value
            when {
                value is ObjectValue -> {
                    "${argument.name}: { ${formatObjectValue(value, variables, variableDefinitions)} }"
                }
                value !is VariableReference -> {
                    "${argument.name}: ${formatResolvedValue(value, variables)}"
                }
                else -> {
                    val name = value.name
                    val resolvedValue = variables[name]
                    // An unbound variable is left to GraphQLTypes.resolveValue, so its printed
                    // form depends on how that handles a missing name.
                    if (resolvedValue == null) {
                        "${argument.name}: ${formatResolvedValue(value, variables)}"
                    } else {
                        when (resolvedValue) {
                            is JSONObjectValue -> "${argument.name}: ${formatJsonObject(resolvedValue)}"
                            is JSONArrayValue -> "${argument.name}: ${formatJsonArray(resolvedValue)}"
                            else -> {
                                // This is null when the variable is not declared, and then only
                                // the StringValue test below can cause quoting.
                                val varType = variableDefinitions[name]?.type?.let { getTypeName(it) }
                                // String and ID variables are quoted, and so is a string of any
                                // other type but Int, Float and Boolean that cannot be an enum
                                // value, such as a custom scalar's 2024-01-01. So $id: ID! bound
                                // to abc prints id: "abc", an enum's gadget prints bare and an
                                // Int 5 prints as 5.
                                val enumName = resolvedValue is StringValue && resolvedValue.string !in setOf("true", "false", "null") &&
                                    Regex("[_A-Za-z][_0-9A-Za-z]*").matches(resolvedValue.string)
                                if (varType == "String" || varType == "ID" ||
                                    (resolvedValue is StringValue && varType !in setOf("Int", "Float", "Boolean") && !enumName)) {
                                    "${argument.name}: ${formatPlainValue(resolvedValue)}"
                                } else {
                                    "${argument.name}: ${resolvedValue.toStringLiteral()}"
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun formatObjectValue(
        value: graphql.language.Value<*>,
        variables: Map<String, Value>,
        variableDefinitions: Map<String, VariableDefinition>
    ): String {
        // Unlike top-level arguments, a bound variable inside an object literal is not checked
        // against its declared type, so any StringValue is always quoted.
        return (value as ObjectValue).objectFields.joinToString(",") { field ->
            val fieldValue = field.value
            when {
                fieldValue is ObjectValue -> {
                    "${field.name}: { ${formatObjectValue(fieldValue, variables, variableDefinitions)} }"
                }
                fieldValue !is VariableReference -> {
                    "${field.name}: ${formatResolvedValue(fieldValue, variables)}"
                }
                else -> {
                    val name = fieldValue.name
                    val value = variables[name]?.let {
                        when (it) {
                            is JSONObjectValue -> formatJsonObject(it)
                            is JSONArrayValue -> formatJsonArray(it)
                            else -> formatPlainValue(it)
                        }
                    } ?: formatResolvedValue(fieldValue, variables)
                    "${field.name}: $value"
                }
            }
        }
    }

    /**
     * Literal AST values are first converted to this library's Value types, then printed in
     * GraphQL syntax.
     */
    private fun formatResolvedValue(value: graphql.language.Value<*>, variables: Map<String, Value>): String {
        val resolved = GraphQLTypes.resolveValue(value, variables)
        return when (resolved) {
            is JSONObjectValue -> formatJsonObject(resolved)
            is JSONArrayValue -> formatJsonArray(resolved)
            else -> formatPlainValue(resolved)
        }
    }

    private fun formatJsonObject(value: JSONObjectValue): String {
        // Keys are printed unquoted, as GraphQL object syntax requires, so a JSON object with keys
        // a and b prints as { a: …, b: … }.
        val content = value.jsonObject.entries.joinToString(", ") { (key, v) ->
            when (v) {
                is JSONObjectValue -> "$key: ${formatJsonObject(v)}"
                is JSONArrayValue -> "$key: ${formatJsonArray(v)}"
                else -> "$key: ${formatPlainValue(v)}"
            }
        }
        return "{ $content }"
    }

    private fun formatJsonArray(value: JSONArrayValue): String {
        // Empty arrays, and arrays whose first element is not an object, fall back to their own
        // literal form.
        if (value.list.isEmpty()) return value.toStringLiteral()
        if (value.list.first() !is JSONObjectValue) return value.toStringLiteral()
        // Only the first element is checked before every item is cast to JSONObjectValue.
        val items = value.list.joinToString(", ") { item -> formatJsonObject(item as JSONObjectValue) }
        return "[ $items ]"
    }

    private fun formatPlainValue(value: Value): String {
        // Ktor's quote wraps the literal in double quotes and escapes embedded quotes, which is
        // how string arguments reach the query text.
        return if (value is StringValue) value.toStringLiteral().quote() else value.toStringLiteral()
    }

    // The literal has no margin markers, so trimMargin leaves the indentation as written
    private fun wrapInBlock(body: String, operationName: String): String {
        // Produces the operation keyword and an opening brace on the first line, the body indented
        // on the next line, and an indented closing brace.
        return """$operationName {
                     $body
                }""".trimMargin()
    }
}
