/*
 * Parses GraphQL schema text into per-operation request and response patterns and turns them into
 * HTTP contract scenarios. parseSchema sets the parser limits and reads the document through
 * TypeExtensionMerger. It then builds named patterns, all keyed as "(Name)", for object,
 * interface, input, scalar, enum and union types. Next it builds one GraphQLFieldOperation per
 * field of each operation object type, checking default argument values as it goes. The resulting
 * GraphQLSpecification keeps operations keyed by the schema's own type name, plus a map to the
 * compatible name. toFeature turns each operation into a POST /graphql scenario and attaches
 * example rows read from the data directory.
 */
package io.ralraro.graphql.field

import graphql.Scalars
import graphql.language.FieldDefinition
import graphql.language.ListType
import graphql.language.NonNullType
import graphql.language.ObjectTypeDefinition
import graphql.language.ScalarTypeDefinition
import graphql.language.Type
import graphql.language.TypeName
import graphql.language.Value
import graphql.parser.Parser
import graphql.parser.ParserOptions
import io.ralraro.conversions.ExampleFromFile
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequestPattern
import io.ralraro.core.HttpResponsePattern
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.buildHttpPathPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.Examples
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.extensions.GraphQLOperationIdentifier
import io.ralraro.graphql.extensions.TypeExtensionMerger
import io.ralraro.graphql.fieldmatch.GraphQLFieldMatcher
import io.ralraro.graphql.operation.GraphQLScenarioOperationProvider
import io.ralraro.graphql.response.GraphQLOperation
import io.ralraro.graphql.response.GraphQLRequestPattern
import io.ralraro.graphql.response.GraphQLResponsePattern
import io.ralraro.graphql.response.GraphQLScalarPattern
import io.ralraro.graphql.response.GraphQLTypes
import io.ralraro.graphql.response.ResolverEnumTransforms
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.stub.implicitContractDataDirs
import java.io.File

/**
 * operations is keyed first by the operation type name as written in the schema, then by field
 * name. typeNames maps that schema name to the compatible name used in scenario names and example
 * keys. parseSchema fills both from the same operationTypeMap, so every key of operations has an
 * entry in typeNames.
 */
class GraphQLSpecification(
    val operations: Map<String, Map<String, GraphQLFieldOperation>>,
    val patterns: Map<String, Pattern>,
    val dataDir: String? = null,
    private val typeNames: Map<String, String>,
    val objectTypeNames: Set<String> = emptySet()
) {
    /**
     * Each (type, field) pair becomes one API operation under the compatible type name. getValue
     * throws if a type in operations has no entry in typeNames. The final toSet drops pairs that
     * collapse to the same compatible name and field.
     */
    fun toApiOperations(): Set<GraphQLAPIOperation> {
        return operations.flatMap { (typeName, operations) ->
            operations.keys.map { operationName ->
                GraphQLAPIOperation(
                    typeNames.getValue(typeName),
                    operationName
                )
            }
        }.toSet()
    }

    /**
     * This is a reverse lookup: a linear scan finds the schema type name whose compatible name
     * equals typeName. If several schema names map to the same compatible name, the first entry in
     * iteration order is used. The method returns null when either the type or the operation is
     * unknown.
     */
    fun findOperation(typeName: String, operationName: String): GraphQLFieldOperation? {
        val originalTypeName = typeNames.entries.find { it.value == typeName }?.key
            ?: return null
        return operations[originalTypeName]?.get(operationName)
    }

    fun toFeature(
        validateExamples: Boolean = true,
        config: RalraroConfig = RalraroConfig(),
        loadExamples: Boolean = true
    ): Feature {
        // Example files grouped by "<operationType> <operationName>"
        val exampleFiles = if (loadExamples && dataDir != null) {
            // Only the first directory returned for dataDir is scanned for example files.
            val sourceDir = File(implicitContractDataDirs(listOf(dataDir)).first())
            // listFiles returns null when the path is not a readable directory, so that case
            // yields no examples rather than an error.
            val files = sourceDir.listFiles()?.filter { it.isFile }?.filter { GraphQLExample.isExampleFile(it) }
                ?: emptyList()
            // The grouping key must equal the "$compatibleTypeName $operationName" string built
            // for each operation below. Files whose key matches no operation are silently left out
            // of every scenario.
            files.groupBy { file ->
                val example = try {
                    GraphQLExample.parseExample(file)
                } catch (e: Throwable) {
                    // A single unparsable example file aborts the whole feature build, rethrown as
                    // a ContractException carrying the cause message.
                    throw ContractException(exceptionCauseMessage(e))
                }
                "${example.operationType} ${example.operationName}"
            }
        } else {
            emptyMap()
        }

        // Every operation produces exactly one scenario. All scenarios share the same method and
        // path, so they differ only in their request and response body patterns.
        val scenarios = operations.flatMap { (originalTypeName, operations) ->
            operations.map { (operationName, operation) ->
                val httpRequestPattern = HttpRequestPattern(
                    method = "POST",
                    httpPathPattern = buildHttpPathPattern("/graphql"),
                    body = operation.requestPattern
                )
                val httpResponsePattern = HttpResponsePattern(
                    status = 200,
                    body = operation.responsePattern
                )
                // getValue cannot fail here, because typeNames and operations come from the same
                // operationTypeMap in parseSchema.
                val compatibleTypeName = typeNames.getValue(originalTypeName)
                val examples = buildExampleRows("$compatibleTypeName $operationName", exampleFiles, patterns, operation, validateExamples)
                // Column names are taken from the first row only, so every row produced for one
                // operation is expected to share the same columns.
                val examplePlaceholder = if (examples.isNotEmpty()) {
                    val resolvedRow = examples.first()
                    listOf(Examples(columnNames = resolvedRow.columnNames, rows = examples))
                } else {
                    emptyList()
                }

                // The scenario name and operation provider use the compatible type name.
                // overridesOriginalIdentifier keeps the type name as spelled in the schema.
                Scenario(
                    name = GraphQLOperationIdentifier(operationType = compatibleTypeName, operationName = operationName).qualifiedName,
                    httpRequestPattern = httpRequestPattern,
                    httpResponsePattern = httpResponsePattern,
                    patterns = patterns,
                    examples = examplePlaceholder,
                    sourceSpecPath = dataDir,
                    ralraroProtocol = RalraroProtocol.GRAPHQL,
                    specType = SpecType.GRAPHQL,
                    overridesOriginalIdentifier = "$originalTypeName $operationName",
                    operationProvider = GraphQLScenarioOperationProvider(
                        compatibleTypeName,
                        operationName
                    )
                )
            }
        }

        // Without a dataDir, the source and path fields fall back to empty strings.
        return Feature(
            name = "GraphQL Specification",
            scenarios = scenarios,
            ralraroProtocol = RalraroProtocol.GRAPHQL,
            sourceFilePath = dataDir ?: "",
            path = dataDir ?: "",
            ralraroConfig = config,
        ).also {
            // Feature-level example validation runs only after the whole feature is built, and
            // only when validateExamples is set.
            if (validateExamples) it.validateExamplesOrException(false)
        }
    }

    /**
     * Each file is parsed again here, even though grouping already parsed it once. Each file also
     * gets a fresh Resolver over the shared named patterns.
     */
    private fun buildExampleRows(
        name: String,
        exampleFiles: Map<String, List<File>>,
        patterns: Map<String, Pattern>,
        operation: GraphQLFieldOperation,
        validateExamples: Boolean
    ): List<Row> {
        if (!exampleFiles.containsKey(name)) return emptyList()

        return exampleFiles.getValue(name).map { exampleFile ->
            val example = GraphQLExample.parseExample(exampleFile)
            val resolver = Resolver(newPatterns = patterns)

            if (validateExamples) {
                // Any failure in validateResponse is rethrown as a plain Exception carrying the
                // cause message. attempt then adds context that names the file and the operation.
                attempt("Error validating response body in the example file '${exampleFile.canonicalPath}' linked to operation '$name'") {
                    try {
                        validateResponse(example, operation, resolver)
                    } catch (e: Throwable) {
                        throw Exception(exceptionCauseMessage(e))
                    }
                }
            }

            // When the example has a blank response, null is passed in place of the response
            // pattern.
            val body = example.toJSON(operation.responsePattern.takeIf { example.response.isNotBlank() }, resolver)
            
            val exampleFromFile = ExampleFromFile(
                json = body, file = exampleFile
            )
            
            exampleFromFile.toRow()
        }
    }

    /**
     * Scans each object field and fails the parse when its type refers to a named type that has no
     * pattern. A nullable field is an AnyPattern whose first member is the base pattern, so that
     * member is picked out first. Only a DeferredPattern sitting directly under the field is
     * checked this way; a ListPattern base is not a DeferredPattern and passes this check.
     */
    fun checkDeferredPatterns() {
        patterns.values.forEach { pattern ->
            if (pattern is JSONObjectPattern) {
                pattern.pattern.values.forEach { fieldType ->
                    if (fieldType is GraphQLFieldPattern) {
                        val baseType = fieldType.innerPattern.let {
                            if (it is AnyPattern) {
                                // toPattern always puts the base pattern before NullPattern, so
                                // this finds it. first() would throw only if every member were
                                // NullPattern.
                                it.pattern.first { it !is NullPattern }
                            } else it
                        }
                        // DeferredPattern names use the same "(Name)" form as the pattern map
                        // keys, so they can be compared directly. For example,
                        // DeferredPattern("(Address)") passes only if "(Address)" is a key.
                        if (baseType is DeferredPattern && baseType.pattern !in patterns) {
                            throw ContractException("${baseType.pattern} not defined")
                        }
                    }
                }
            }
        }
    }

    /**
     * Examples without a response are not checked. Otherwise the request text is parsed to get its
     * selection set, and the parsed response body must match that selection under the operation's
     * response pattern.
     */
    private fun validateResponse(example: GraphQLExample, operation: GraphQLFieldOperation, resolver: Resolver) {
        if (example.response.isBlank()) return

        val result = GraphQLFieldMatcher.matchResponse(
            example.parsedResponseBody(operation.responsePattern, resolver),
            GraphQLOperation.parse(example.printableRequest).selectionSet(),
            resolver,
            example.printableRequest
        )
        result.throwOnFailure()
    }

    /**
     * The companion object holds the schema-to-pattern conversion. None of its functions keep
     * state between calls except configureParser.
     */
    companion object GraphQLSpecParser {
        /**
         * This sets the JVM-wide default ParserOptions, so it affects every later Parser created
         * anywhere in the process, not only in this class. It is called again on each parse.
         */
        private fun configureParser() {
            val tokenLimit = 500_000
            val parserOptions = ParserOptions.newParserOptions()
                .maxTokens(tokenLimit).build()
            ParserOptions.setDefaultParserOptions(parserOptions)
        }

        fun parseSchema(schema: String, dataDir: String? = null): GraphQLSpecification {
            configureParser()
            // parseDocument throws on invalid schema syntax, before any pattern is built.
            val document = Parser().parseDocument(schema)
            val typeExtensionMerger = TypeExtensionMerger(document)
            val queryOperationName = typeExtensionMerger.queryOperationName
            val operationTypeMap = typeExtensionMerger.operationTypeMap
            // These names include the operation types as well. They are used only to decide
            // whether a field returns a concrete object type.
            val objectTypeNames = typeExtensionMerger.mergedObjectTypes().map { it.name }.toSet()

            val objectPatterns = buildObjectPatterns(typeExtensionMerger)
            val scalarPatterns = buildScalarPatterns(typeExtensionMerger.getScalarTypes())
            val interfacePatterns = buildInterfacePatterns(typeExtensionMerger)
            val inputPatterns = buildInputPatterns(typeExtensionMerger)
            val enumPatterns = buildEnumPatterns(typeExtensionMerger)
            val unionPatterns = buildUnionPatterns(typeExtensionMerger)

            // Enum patterns are passed separately from the others, because checkArgumentValue and
            // the request pattern use them in their own way.
            val operations = typeExtensionMerger.operationObjectTypes.associate { objectTypeDefinition ->
                val originalTypeName = objectTypeDefinition.name
                // getValue throws if the merger yields an operation object type that has no entry
                // in its own operationTypeMap.
                val typeName = operationTypeMap.getValue(objectTypeDefinition.name)

                val operations = buildOperations(
                    objectTypeDefinition,
                    typeName = typeName,
                    objectPatterns + scalarPatterns + interfacePatterns + unionPatterns + inputPatterns,
                    enumPatterns,
                    objectTypeNames
                )
                originalTypeName to operations
            }

            // A schema must have a Query type holding at least one field. A Mutation alone is
            // rejected.
            val queryOperations = operations[queryOperationName]
                ?: throw ContractException("No Query type found in the GraphQL specification")

            if (queryOperations.isEmpty()) {
                throw ContractException("The query type $queryOperationName did not contain any operation")
            }

            // Kotlin map addition lets the right-hand map win. So if two kinds of type share a
            // name, the later one in this chain (unions last) replaces the earlier one.
            val patterns = objectPatterns + scalarPatterns + inputPatterns + interfacePatterns + enumPatterns + unionPatterns

            // Unlike objectTypeNames above, this set leaves out the operation types.
            val nonOperationObjectTypeNames = typeExtensionMerger.nonOperationObjectTypes.map { it.name }.toSet()

            val graphQLSpecification = GraphQLSpecification(
                operations,
                patterns,
                dataDir,
                operationTypeMap,
                nonOperationObjectTypeNames
            )

            // Must run after all pattern maps are merged. It throws a ContractException naming the
            // first undefined type it meets.
            graphQLSpecification.checkDeferredPatterns()
            return graphQLSpecification

        }

        /**
         * Each union becomes an AnyPattern over its member types. Each member is wrapped as
         * non-null, so no NullPattern alternative is added. Example: union U = A | B gives "(U)"
         * to AnyPattern([DeferredPattern("(A)"), DeferredPattern("(B)")]).
         */
        private fun buildUnionPatterns(typeExtensionMerger: TypeExtensionMerger): Map<String, AnyPattern> {
            return typeExtensionMerger.mergedUnionTypes.associate { union ->
                "(${union.name})" to AnyPattern(
                    union.memberTypes.map { toPattern(NonNullType(it)) },
                    extensions = emptyMap()
                )
            }
        }

        /**
         * The spec file path itself is passed as dataDir. toFeature later derives the example
         * directory from it.
         */
        fun parseFile(path: String): GraphQLSpecification {
            val gqlSpecContent = File(path).readText()
            return parseSchema(schema = gqlSpecContent, dataDir = path)
        }

        /**
         * Only non-operation object types become named patterns. The fields of operation types
         * become operations instead.
         */
        private fun buildObjectPatterns(typeExtensionMerger: TypeExtensionMerger): Map<String, JSONObjectPattern> {
            return typeExtensionMerger.nonOperationObjectTypes.associate { definition ->
                buildObjectPattern(definition.name, definition.fieldDefinitions)
            }
        }

        /**
         * Every declared custom scalar maps to the same GraphQLScalarPattern. A field typed with a
         * name handled in toScalarPattern, such as Date, gets that built-in pattern instead and
         * never consults this entry.
         */
        private fun buildScalarPatterns(scalars: List<ScalarTypeDefinition>): Map<String, Pattern> {
            return scalars.associate { scalar ->
                ("(${scalar.name})" to GraphQLScalarPattern())
            }
        }

        /**
         * Each input field's GraphQL type is converted with toPattern. The resulting
         * name-to-pattern map is handed to toInputPattern together with the definition; a repeated
         * field name keeps the last one.
         */
        internal fun buildInputPatterns(typeExtensionMerger: TypeExtensionMerger): Map<String, Pattern> {
            return typeExtensionMerger.mergedInputObjectTypes.associate { inputDefinition ->
                "(${inputDefinition.name})" to inputDefinition.inputValueDefinitions.map { it.name to it.type }
                    .associateBy({ (key, _) -> key }, { (_, type) -> toPattern(type) })
                    .let {
                        toInputPattern(inputDefinition, it.toMap())
                    }
            }
        }

        private fun buildInterfacePatterns(typeExtensionMerger: TypeExtensionMerger): Map<String, JSONObjectPattern> {
            return typeExtensionMerger.nonOperationInterfaceTypes.associate { definition ->
                buildObjectPattern(definition.name, definition.fieldDefinitions)
            }
        }

        /**
         * Field keys carry no optional marker, because nullability lives in the inner pattern.
         * Example: name: String becomes "name" to a GraphQLFieldPattern whose innerPattern is
         * AnyPattern([StringPattern, NullPattern]). Arguments keep their converted default value
         * and their GraphQL type.
         */
        private fun buildObjectPattern(
            typeName: String,
            fieldDefinitions: List<FieldDefinition>
        ): Pair<String, JSONObjectPattern> {
            val jsonPattern = fieldDefinitions.associate { field ->
                val arguments = field.inputValueDefinitions.associate {
                    it.name to (it.type to it.defaultValue)
                }
                field.name to GraphQLFieldPattern(
                    innerPattern = toPattern(field.type),
                    arguments = arguments.mapValues { (_, typeAndValue) ->
                        val (type, value) = typeAndValue
                        GraphQLArgumentWithDefaultValue(
                            pattern = toPattern(type), value = value?.let { GraphQLTypes.toRalraroValue(it) }, graphQLType = type
                        )
                    },
                    graphQLType = field.type
                )
            }.let {
                JSONObjectPattern(it, typeAlias = "($typeName)")
            }
            // The returned key and the typeAlias use the same "(Name)" form.
            return "(${typeName})" to jsonPattern
        }

        /**
         * Enum values are matched as plain strings, one StringValue per declared value name.
         */
        private fun buildEnumPatterns(typeExtensionMerger: TypeExtensionMerger): Map<String, EnumPattern> {
            return typeExtensionMerger.mergedEnumTypes.associate { enumDefinition ->
                "(${enumDefinition.name})" to EnumPattern(
                    enumDefinition.enumValueDefinitions.map { StringValue(it.name) }
                )
            }
        }

        /**
         * Delegates every Pattern member to a sample JSON object pattern, but overrides matches.
         * Any JSON object value passes regardless of its keys; anything else, including null,
         * fails.
         */
        data class AnyJSON(
            val jsonObjectPattern: JSONObjectPattern = JSONObjectPattern(
                mapOf("key" to StringPattern("value"))
            ),
        ) : Pattern by jsonObjectPattern {
            override fun matches(sampleData: io.ralraro.core.value.Value?, resolver: Resolver): Result {
                if (sampleData is JSONObjectValue) {
                    return Result.Success()
                }

                return Result.Failure("Expected JSON object, got ${sampleData?.displayableType()}")
            }
        }

        /**
         * Only mismatchMessage is reworded to mention default arguments. Every other message comes
         * from DefaultMismatchMessages unchanged.
         */
        class ReportingMismatchMessages : MismatchMessages {
            private val defaultMessages = DefaultMismatchMessages

            override fun mismatchMessage(expected: String, actual: String): String {
                return "Expected default argument to be $expected but got $actual"
            }

            override fun unexpectedKey(keyLabel: String, keyName: String): String {
                return defaultMessages.unexpectedKey(keyLabel, keyName)
            }

            override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
                return defaultMessages.expectedKeyWasMissing(keyLabel, keyName)
            }

            override fun optionalKeyMissing(keyLabel: String, keyName: String): String {
                return defaultMessages.optionalKeyMissing(keyLabel, keyName)
            }

            override fun valueMismatch(expected: String, actual: String): String {
                return defaultMessages.valueMismatch(expected, actual)
            }

            override fun valueMismatch(
                expected: io.ralraro.core.value.Value,
                actual: io.ralraro.core.value.Value?
            ): String {
                return defaultMessages.valueMismatch(expected, actual)
            }

            override fun typeMismatch(
                expectedType: String,
                actualValue: String?,
                actualType: String?
            ): String {
                return defaultMessages.typeMismatch(expectedType, actualValue, actualType)
            }

            override fun typeMismatch(expectedType: Pattern, actualValue: io.ralraro.core.value.Value?): String {
                return defaultMessages.typeMismatch(expectedType, actualValue)
            }

            override fun patternMismatch(expected: String, actual: String): String {
                return defaultMessages.patternMismatch(expected, actual)
            }

            override fun patternMismatch(expected: Pattern, actual: Pattern): String {
                return defaultMessages.patternMismatch(expected, actual)
            }

            override fun inferTypeFromPattern(pattern: Pattern): String {
                return defaultMessages.inferTypeFromPattern(pattern)
            }

            override fun inferTypeFromValue(value: io.ralraro.core.value.Value?): String {
                return defaultMessages.inferTypeFromValue(value)
            }

            override fun toPartFromValue(value: io.ralraro.core.value.Value?): String {
                return defaultMessages.toPartFromValue(value)
            }
        }

        /**
         * Builds one operation per field of the given operation type, keyed by field name. Default
         * argument values are checked before the patterns are built, so a bad default aborts the
         * parse.
         */
        private fun buildOperations(
            objectTypeDefinition: ObjectTypeDefinition,
            typeName: String,
            patterns: Map<String, Pattern>,
            enumPatterns: Map<String, EnumPattern>,
            objectTypeNames: Set<String>
        ): Map<String, GraphQLFieldOperation> {
            return objectTypeDefinition.fieldDefinitions.associate { fieldDefinition ->
                val parentName = objectTypeDefinition.name
                val fieldName = fieldDefinition.name
                val arguments = fieldDefinition.inputValueDefinitions.associate { inputValueDefinition ->
                    inputValueDefinition.name to (inputValueDefinition.type to inputValueDefinition.defaultValue)
                }
                val responseType = fieldDefinition.type


                // Only arguments that declare a default value are checked.
                arguments.filter { it.value.second != null }.forEach { (argName, typeAndDefault) ->
                        val (argType, defaultValue) = typeAndDefault
                        checkArgumentValue(
                            patterns, enumPatterns, typeName, parentName, fieldName, argName, argType to defaultValue
                        )
                }

                val responsePattern = toPattern(responseType)
                // Object patterns reachable from the response type are collected, and a trailing
                // "?" is removed from each key. For example, "email?" becomes "email".
                val jsonPatterns = collectJsonPatterns(responsePattern, patterns + enumPatterns).map { jsonPattern ->
                    jsonPattern.copy(pattern = jsonPattern.pattern.mapKeys { (key, _) -> key.removeSuffix("?") })
                }
                val parsedResponsePattern = GraphQLResponsePattern(
                    pattern = responsePattern,
                    fieldName = fieldName,
                    responseType = responseType,
                    returnsConcreteObjectType = objectTypeNames.contains(responseType.typeNameOf())
                )

                val argumentPatterns = arguments.mapValues { (_, typeAndDefault) ->
                    val (type, value) = typeAndDefault
                    GraphQLArgumentWithDefaultValue(
                        pattern = toPattern(type), value = value?.let { GraphQLTypes.toRalraroValue(it) }, graphQLType = type
                    )
                }

                // The request pattern matches arguments by their type patterns alone. The full
                // definitions, with defaults, are passed separately as argumentDefinitions.
                val argumentPatternsWithoutDefaults = argumentPatterns.mapValues { (_, argument) -> argument.pattern }

                fieldName to GraphQLFieldOperation(
                    fieldName = fieldName, requestPattern = GraphQLRequestPattern(
                        pattern = argumentPatternsWithoutDefaults,
                        fieldName = fieldName,
                        operationType = typeName.lowercase(),
                        enumPatterns = enumPatterns,
                        selectedFields = emptyList(),
                        responseObjectPatterns = jsonPatterns,
                        argumentDefinitions = argumentPatterns,
                    ), responsePattern = parsedResponsePattern
                )
            }
        }

        /**
         * Checks that a declared default value fits its argument's type. The resolver knows all
         * named and enum patterns, and it reports mismatches with the default-argument wording.
         * The breadcrumb has the form "<typeName> <Parent>.<field>.<arg>", so a failure names the
         * exact argument.
         */
        private fun checkArgumentValue(
            patterns: Map<String, Pattern>, enumPatterns: Map<String, EnumPattern>, typeName: String,
            parentName: String,
            fieldName: String,
            argName: String,
            pair: Pair<Type<*>, Value<*>>
        ) {
            val (type, value) = pair
            val argPattern = toPattern(type)
            val defaultValueAsValue = GraphQLTypes.toRalraroValue(value)
            pair.run {
                val mismatchMessages = ReportingMismatchMessages()
                val resolver = Resolver(
                    newPatterns = patterns + enumPatterns,
                    mismatchMessages = mismatchMessages
                )
                val result = argPattern.matches(
                    defaultValueAsValue, ResolverEnumTransforms.wrapEnumPatterns(resolver)
                ).breadCrumb("$typeName $parentName.$fieldName.$argName")
                // The report is printed to standard output even when the match succeeds.
                println(result.reportString())
                // A mismatch throws here and stops schema parsing.
                result.throwOnFailure()
            }
        }

        // Name of the innermost named type, unwrapping non-null and list wrappers
        private fun Type<*>.typeNameOf(): String {
            // Unwraps nesting of any depth. For example, [[ID!]]! goes NonNull, List, List,
            // NonNull, then TypeName "ID". An unnamed or unrecognised type gives an empty string.
            return when (this) {
                is NonNullType -> type.typeNameOf()
                is ListType -> type.typeNameOf()
                is TypeName -> name ?: ""
                else -> ""
            }
        }

        /**
         * GraphQL types are nullable unless wrapped in NonNullType, so anything else gets a
         * NullPattern alternative. Example: [Int]! unwraps to a ListType, giving
         * ListPattern(toPattern(Int)). The inner Int is nullable, so it becomes
         * AnyPattern([NumberPattern, NullPattern]), and the outer list stays non-null.
         */
        fun toPattern(type: Type<*>): Pattern {
            val isNullable = type !is NonNullType
            val rawType = if (type is NonNullType) type.type else type
            val basePattern = when (rawType) {
                is TypeName -> rawType.toScalarPattern()
                is ListType -> ListPattern(toPattern(rawType.type))
                else -> throw ContractException("GraphQL type $rawType not recognized")
            }
            return if (isNullable) {
                AnyPattern(listOf(basePattern, NullPattern), extensions = emptyMap())
            } else {
                basePattern
            }
        }

        /**
         * Names are matched exactly and are case-sensitive. Any name not listed becomes a
         * DeferredPattern("(Name)"), which is resolved later through the named pattern map.
         * checkDeferredPatterns rejects such a name when no pattern is defined for it.
         */
        private fun TypeName.toScalarPattern(): Pattern {
            return when (name) {
                // Int and these extra integer names produce numbers without a decimal format. The
                // names in the next branch allow doubles.
                Scalars.GraphQLInt.name, "BigInt", "Long" -> NumberPattern(isDoubleFormat = false)
                Scalars.GraphQLFloat.name, "Double", "Decimal", "BigDecimal" -> NumberPattern(isDoubleFormat = true)
                Scalars.GraphQLString.name, Scalars.GraphQLID.name -> StringPattern()
                Scalars.GraphQLBoolean.name -> BooleanPattern()
                "ISO8601Date", "Date" -> DatePattern
                "ISO8601DateTime", "DateTime" -> DateTimePattern
                "JSON" -> AnyJSON()
                else -> {
                    DeferredPattern("(${this.name})")
                }
            }
        }
    }
}
