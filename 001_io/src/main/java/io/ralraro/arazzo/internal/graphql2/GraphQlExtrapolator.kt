/*
 * Rebuilds a GraphQL operation so that its selection set asks for exactly the response fields that
 * AddOutput mutations read, and lists the arguments those fields need as variable requirements.
 * extrapolate first rejects fragments and directives at any depth, then turns each mutation into
 * paths under "data" and groups those paths by root alias. extrapolateField then recurses through
 * the response pattern one segment at a time. Each level returns its rebuilt field together with
 * its own argument requirements plus those of its children, so the requirements build up into the
 * plan.
 */
package io.ralraro.arazzo.internal.graphql2

import graphql.language.Argument
import graphql.language.Field
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.SelectionSet
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.VariableReference
import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.engine.expression.FlattenMode
import io.ralraro.arazzo.internal.engine.expression.PatternResolver
import io.ralraro.arazzo.internal.engine.expression.PatternTraverser
import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.step.graphql.ArazzoGraphQLRootField
import io.ralraro.arazzo.internal.workflow.Mutation
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.graphql.field.GraphQLArgumentWithDefaultValue
import io.ralraro.graphql.field.GraphQLFieldPattern
import io.ralraro.graphql.field.resolveJsonPatterns
import io.ralraro.graphql.response.GraphQLRequestPattern
import io.ralraro.graphql.response.GraphQLResponsePattern

internal object GraphQlExtrapolator {
    /**
     * One traverser in flatten mode is held by the singleton and shared by all calls;
     * findOutputPaths reads only the keys it produces.
     */
    private val flattener = PatternTraverser(PatternResolver(), FlattenMode.FLATTEN)

    fun extrapolate(operation: GraphQLOperation, mutations: List<Mutation.AddOutput>): GraphQLOperationPlan {
        val selectionSet = operation.operationDefinition.selectionSet ?: error("GraphQL operation '${operation.operationName ?: "<anonymous>"}' has no selection set")
        val rootSelections = selectionSet.flattenFields()
        val lossySelections = operation.rootFields.map(ArazzoGraphQLRootField::field)
        // flattenFields throws on a fragment at any depth, so a failure here means the parsed root
        // fields differ from operation.rootFields in content or order.
        check(rootSelections == lossySelections) { "GraphQL extrapolation does not support root fragments" }
        // Directives are checked on the operation and, through isDirectiveFree, on every nested
        // Field selection.
        val supportsScopedOutputs = operation.operationDefinition.directives.isEmpty() && rootSelections.all { root -> root.isDirectiveFree() }
        if (!supportsScopedOutputs) {
            throw UnsupportedOperationException("GraphQL extrapolation does not support directives")
        }
        // The same path may come from several mutations, so duplicates are dropped before
        // grouping.
        val outputPaths = mutations.flatMap { it.findOutputPaths(operation.resolver) }.distinct()
        val extrapolatedFields = operation.rootFields.map { rootField -> extrapolateRootField(operation, rootField, outputPaths) }
        // Requirements are concatenated in root-field order, and each root's own arguments come
        // before those of its children.
        val arguments = extrapolatedFields.flatMap(Pair<Field, List<GraphQLArgumentRequirement>>::second)
        return GraphQLOperationPlan(
            operationDefinition = operation.operationDefinition.transform { it.selectionSet(selectionSet.replaceSelections(extrapolatedFields.map(Pair<Field, List<GraphQLArgumentRequirement>>::first))) },
            arguments = arguments
        )
    }

    private fun extrapolateRootField(
        operation: GraphQLOperation,
        rootField: ArazzoGraphQLRootField,
        outputPaths: List<List<String>>
    ): Pair<Field, List<GraphQLArgumentRequirement>> {
        // Root fields whose scenario bodies are not GraphQL request and response patterns fail
        // here.
        val request = rootField.scenario.httpRequestPattern.body as? GraphQLRequestPattern ?: error("Expected a GraphQL request pattern for root field '${rootField.fieldName}'")
        val response = rootField.scenario.httpResponsePattern.body as? GraphQLResponsePattern ?: error("Expected a GraphQL response pattern for root field '${rootField.fieldName}'")
        val rootAlias = rootField.aliasOrName
        // Only paths that start with this root's alias are kept, with the alias removed: with
        // alias "user", ["user","name"] becomes ["name"].
        val rootPaths = outputPaths
            .filter { path -> path.firstOrNull() == rootAlias }
            .map { path -> path.drop(1) }
        // Root arguments come from the request pattern, while nested fields take theirs from the
        // response field patterns.
        return extrapolateField(
            field = rootField.field,
            responseType = response.responseType,
            responsePattern = response.pattern,
            resolver = operation.resolver,
            path = listOf(rootAlias),
            outputPaths = rootPaths,
            argumentDefaults = request.argumentDefinitions
        )
    }

    private fun extrapolateField(
        field: Field,
        responseType: Type<*>?,
        responsePattern: Pattern,
        resolver: Resolver,
        path: List<String>,
        outputPaths: List<List<String>>,
        argumentDefaults: Map<String, GraphQLArgumentWithDefaultValue>
    ): Pair<Field, List<GraphQLArgumentRequirement>> {
        // Every declared argument becomes a requirement, whether or not the output paths depend on
        // it.
        val arguments = collectArguments(argumentDefaults, path)
        // An empty path means this field itself is the output and adds no child.
        val nestedSelections = outputPaths.filter { p -> p.isNotEmpty() }
        // A null type is treated like an object, and a non-object type drops all deeper segments,
        // so paths that go past a leaf are ignored.
        val targetPayloadPaths = if (responseType == null || responseType.isObjectType(resolver)) nestedSelections else emptyList()
        val childFields = mutableMapOf<String, MutableList<List<String>>>()
        // Paths are grouped by their first segment in first-seen order, so ["name"] and
        // ["address","city"] give the children name and address.
        targetPayloadPaths.forEach { p -> childFields.getOrPut(p.first()) { mutableListOf() }.add(p) }
        val selectedChildren = childFields.entries
            .map { (fieldName, nestedPaths) ->
                val responseField = getResponseFields(responsePattern, resolver)[fieldName] as? GraphQLFieldPattern ?: error("GraphQL field '$fieldName' was not found under '${path.joinToString(".")}'")
                // Children are built as new, unaliased Fields named after the schema field, with
                // the first segment removed from their paths.
                extrapolateField(
                    field = Field.newField(fieldName).build(),
                    responseType = responseField.graphQLType,
                    responsePattern = responseField.innerPattern,
                    resolver = resolver,
                    path = path + fieldName,
                    outputPaths = nestedPaths.map { p -> p.drop(1) },
                    argumentDefaults = responseField.arguments
                )
            }
        // An object-typed field with no selected children still needs a selection set, so __typename is requested
        val selections = when {
            selectedChildren.isNotEmpty() -> selectedChildren.map { child -> child.first }
            // Leaf fields get no selections, which builds them with a null selection set.
            responseType == null || !responseType.isObjectType(resolver) -> emptyList()
            else -> listOf(Field.newField("__typename").build())
        }
        val nestedArguments = selectedChildren.flatMap { it.second }
        // Any arguments already on the field are replaced by variable references for all of its
        // declared arguments.
        return field.transform { builder ->
            builder.arguments(arguments.map { it.toGraphQLArgument() })
            builder.selectionSet(selections.takeIf { it.isNotEmpty() }?.let { s -> SelectionSet.newSelectionSet().selections(s).build() })
        } to arguments + nestedArguments
    }

    private fun collectArguments(
        rootArguments: Map<String, GraphQLArgumentWithDefaultValue>,
        path: List<String>
    ): List<GraphQLArgumentRequirement> = rootArguments.map { (name, value) ->
        GraphQLArgumentRequirement(
            argumentName = name,
            type = value.graphQLType ?: error("GraphQL SDL type metadata is missing for argument '$name' at '${path.joinToString(".")}'"),
            pattern = value.pattern,
            fieldPath = path,
            defaultValue = value.value
        )
    }

    private fun GraphQLArgumentRequirement.toGraphQLArgument(): Argument {
        // The argument value is always a variable reference, never a literal, so the caller must
        // declare a variable for each requirement.
        return Argument.newArgument().name(argumentName).value(VariableReference.newVariableReference().name(variableName).build()).build()
    }

    /**
     * Only the first resolved JSON pattern is used, and a response with none of these fails.
     */
    private fun getResponseFields(responsePattern: Pattern, resolver: Resolver): Map<String, Pattern> = responsePattern.resolveJsonPatterns(resolver).firstOrNull()?.pattern ?: error("Expected an object response pattern while building a GraphQL selection")

    /**
     * List and non-null wrappers are unwrapped down to the named type, so [User!]! looks up
     * "(User)" and resolves it one hop; an unknown name yields false.
     */
    private fun Type<*>.isObjectType(resolver: Resolver): Boolean = this.getTypeName()?.let { typeName ->
        resolver.newPatterns["($typeName)"]?.resolvedHop(resolver)
    } is JSONObjectPattern

    private fun Type<*>.getTypeName(): String? = when (this) {
        is TypeName -> this.name
        is ListType -> this.type.getTypeName()
        is NonNullType -> this.type.getTypeName()
        else -> null
    }

    /**
     * A mutation with an empty output path contributes no paths.
     */
    private fun Mutation.AddOutput.findOutputPaths(resolver: Resolver): List<List<String>> {
        if (outputPath().isEmpty()) return emptyList()
        return flattener.visitWithInitialAlias(this.entry.pattern, resolver, this.outputPath()).keys
            .mapNotNull(::parseResponseOutputPath)
    }

    private fun parseResponseOutputPath(path: String): List<String>? {
        // If ".outputs." is absent, the whole string is parsed.
        val relative = path.substringAfter(".outputs.", path)
        val segments = PointerSegment.parseSegments(relative)
            .filterIsInstance<PointerSegment.KeySegment>()
            .map { it.key.removeSuffix("?") }
        // Only key segments count, with any trailing "?" removed, and paths outside "data" return
        // null so that mapNotNull drops them.
        return if (segments.firstOrNull() != "data") null else segments.drop(1)
    }

    // Nested selection sets are walked only to reject fragments at any depth
    private fun SelectionSet.flattenFields(): List<Field> = selections.map { selection ->
        val field = selection as? Field ?: throw UnsupportedOperationException("GraphQL extrapolation does not support fragments")
        // The recursive result is discarded and the call is made only so that it throws on nested
        // fragments.
        field.selectionSet?.flattenFields()
        field
    }

    /**
     * Only Field selections are descended into, which is enough because flattenFields has already
     * rejected fragments.
     */
    private fun Field.isDirectiveFree(): Boolean = directives.isEmpty() && (selectionSet?.selections.orEmpty().filterIsInstance<Field>().all { it.isDirectiveFree() })

    /**
     * Only the selections change, and the rest of the selection set is kept.
     */
    private fun SelectionSet.replaceSelections(selections: List<Field>): SelectionSet = transform { it.selections(selections) }

}
