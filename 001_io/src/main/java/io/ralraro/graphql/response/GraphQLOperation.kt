package io.ralraro.graphql.response

import graphql.language.Document
import graphql.language.Field
import graphql.language.OperationDefinition
import graphql.language.SelectionSet
import graphql.parser.Parser
import io.ralraro.core.HttpRequest
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.graphql.extensions.collectFieldsFromDocument

/**
 * One GraphQL operation: its type ("query" or "mutation"), its name, the fields it selects at the
 * top level, its variables and the query text that holds just this operation.
 */
class GraphQLOperation(
    val operationType: String,
    val operationName: String?,
    val fields: List<GraphQLField>,
    val variables: JSONObjectValue,
    val query: String,
    private val alias: String? = null,
) {
    /** Name of the first top-level field. */
    val fieldName: String
        get() = fields.firstOrNull()?.name ?: throw ContractException("No field selected in query $query")

    /** The query text of this operation. */
    val operation: String
        get() = query

    /** Fields selected under the first top-level field. */
    val fieldPattern: List<GraphQLField>
        get() = fields.firstOrNull()?.children ?: emptyList()

    /** Reported as the API operation's type. */
    val path: String
        get() = operationType

    /** Reported as the API operation's name. */
    val method: String
        get() = fieldName

    fun fieldName(): String = fieldName

    /** The key under "data" where this field's value is returned: its alias, else its name. */
    fun responseKey(): String = alias ?: fieldName

    fun rootType(): String = operationType

    /** The request body holding this operation alone. */
    fun argumentValue(): Value = JSONObjectValue(mapOf("query" to StringValue(query)))

    fun selectionSet(): List<GraphQLField> = fields

    companion object {
        /** An operation of one top-level field of a parsed definition. */
        fun create(field: Field, definition: OperationDefinition): GraphQLOperation {
            val operationType = definition.operation.name.lowercase()
            val document = Document.newDocument().definition(definition).build()
            val single = definition.transform { it.selectionSet(SelectionSet.newSelectionSet().selection(field).build()) }
            val query = graphql.language.AstPrinter.printAst(single)
            return GraphQLOperation(
                operationType,
                definition.name,
                listOf(GraphQLField.from(field, document)),
                JSONObjectValue(),
                query,
                field.alias
            )
        }

        fun parse(query: String): GraphQLOperation = GraphQLOperationFactory.parse(query)
    }

    object GraphQLOperationFactory {
        fun fromRequest(request: HttpRequest): GraphQLOperation? =
            io.ralraro.graphql.response.GraphQLOperationFactory.fromRequest(request)

        fun parse(query: String): GraphQLOperation =
            io.ralraro.graphql.response.GraphQLOperationFactory.parse(query)
    }
}

/**
 * Reads GraphQL operations from query text or from a request body holding "query" and
 * "variables".
 */
object GraphQLOperationFactory {
    /**
     * Only the first operation of the document is read; fragments are expanded.
     */
    fun parse(query: String, variables: JSONObjectValue = JSONObjectValue()): GraphQLOperation {
        val document = Parser().parseDocument(query)
        val definition = document.definitions.filterIsInstance<OperationDefinition>().firstOrNull()
            ?: throw ContractException("Definition not found in request")
        val fields = definition.selectionSet.collectFieldsFromDocument(document)
            .map { GraphQLField.from(it, document, variables.jsonObject) }
        val alias = definition.selectionSet.selections.filterIsInstance<Field>().firstOrNull()?.alias
        return GraphQLOperation(definition.operation.name.lowercase(), definition.name, fields, variables, query, alias)
    }

    /** Null when the body is not a JSON object with a "query" string. */
    fun fromRequest(request: HttpRequest): GraphQLOperation? {
        val body = request.body as? JSONObjectValue ?: return null
        val query = body.jsonObject["query"] as? StringValue ?: return null
        val variables = body.jsonObject["variables"] as? JSONObjectValue ?: JSONObjectValue()
        return parse(query.string, variables)
    }
}
