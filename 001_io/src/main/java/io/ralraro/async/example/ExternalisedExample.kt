/*
 * Loads asynchronous-message examples from JSON, either one at a time or by walking example
 * directories, and checks them before they become test or stub input. Jackson fills an
 * ExternalisedExample, keeping unknown top-level keys in a side map, and throwIfInvalidElseReturn
 * then requires a send or receive payload. Directory loading gathers candidate folders from the
 * spec's sibling "_examples" folder, explicit paths, an environment variable and configuration,
 * then walks them for .json files. Each loaded example is tied to an OperationExchange, by exact
 * topic and operation-id match or by the validator. Strict mode, set per execution mode from
 * configuration, turns logged problems into thrown ContractExceptions.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.constants.newLine
import io.ralraro.async.constants.read
import io.ralraro.async.internal.asyncapi.ChannelDefinition
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.expression.SpecialExpressionScanner
import io.ralraro.enterprise.expression.toResult
import io.ralraro.enterprise.fixture.Fixture
import io.ralraro.enterprise.traversal.JsonNodeAdapter
import java.io.File

/**
 * Null properties are left out when serialised, so the tree built for scanning holds only the
 * sections an example actually has. Older keys "publish" and "subscribe" are read into receive and
 * send.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ExternalisedExample(
    @JsonProperty("name") val name: String,
    @JsonProperty("receive") @JsonAlias("publish") val receive: ExternalisedExamplePayload? = null,
    @JsonProperty("send") @JsonAlias("subscribe") val send: ExternalisedExamplePayload? = null,
    @JsonProperty("retry") val retry: ExternalisedExamplePayload? = null,
    @JsonProperty("dlq") val dlq: ExternalisedExamplePayload? = null,
    @JsonProperty("before") val before: List<Fixture>? = null,
    @JsonProperty("after") val after: List<Fixture>? = null,
    @JsonProperty("id") val id: String? = null,
    @JsonProperty("operationId") val operationId: String? = null
) {
    /**
     * Holds every top-level JSON key that matches no declared property, in the order they were
     * read. Jackson skips it when serialising, so toJsonNodeWithExtras adds these entries back by
     * hand.
     */
    @JsonIgnore
    private val additionalFields = linkedMapOf<String, Any>()

    /**
     * Jackson calls this once for each unknown top-level key while reading. A key that appears
     * twice keeps only its last value.
     */
    @JsonAnySetter
    fun addRootData(name: String, value: Any) {
        additionalFields[name] = value
    }

    /**
     * Gathers every reason this example cannot be used outside an external example file and merges
     * them through Result.fromResults. Extra root keys and non-empty before or after hooks each
     * add a failure. Each present payload adds its own importability result, prefixed with its
     * section name. A final scan of the whole tree, extras included, adds any special expressions
     * it finds; allowPatternTokens makes that scan skip pattern tokens.
     */
    fun importability(allowPatternTokens: Boolean = false): Result {
        val scanner = SpecialExpressionScanner(JsonNodeAdapter(), skipPatternTokens = allowPatternTokens)
        val results = mutableListOf<Result>()
        // One failure per extra key, with the key itself as the breadcrumb, so two stray keys give
        // two separate failures.
        val additionalDataResults = additionalFields.keys.map {
            Result.Failure("Additional example data can only be used in external examples.", breadCrumb = it)
        }
        results.addAll(additionalDataResults)
        // A hook list that is null or empty is accepted; only a list with at least one fixture
        // fails.
        if (before.isNullOrEmpty().not())
            results.add(Result.Failure("Before hooks can only be used in external examples.", breadCrumb = "before"))
        if (after.isNullOrEmpty().not())
            results.add(Result.Failure("After hooks can only be used in external examples.", breadCrumb = "after"))

        send?.let { results.add(it.importability().breadCrumb("send")) }
        receive?.let { results.add(it.importability().breadCrumb("receive")) }
        retry?.let { results.add(it.importability().breadCrumb("retry")) }
        dlq?.let { results.add(it.importability().breadCrumb("dlq")) }

        // The scan runs over the serialised example rather than the raw file, so only declared
        // properties and captured extras are seen.
        val scannerResults = scanner.scan(toJsonNodeWithExtras())
        results.add(scannerResults.toResult())
        return Result.fromResults(results)
    }

    private fun toJsonNodeWithExtras(): JsonNode {
        // valueToTree leaves additionalFields out because of @JsonIgnore, so each extra is
        // converted and set on the object node afterwards.
        val objectNode = MAPPER.valueToTree<ObjectNode>(this)
        additionalFields.forEach { (name, value) ->
            objectNode.set<JsonNode>(name, MAPPER.valueToTree(value))
        }
        return objectNode
    }

    /**
     * Exposes the captured extra root keys as a JSON object value to be used as substitution data.
     * The cast assumes toValue turns a map into a JSONObjectValue.
     */
    fun substitutionData(): JSONObjectValue {
        return toValue(additionalFields) as JSONObjectValue
    }


    /**
     * An example with only retry or dlq sections fails here, because at least one of send or
     * receive must be present. The tagged message depends on the execution mode, and the same
     * instance is returned so the call can be chained after parsing.
     */
    fun throwIfInvalidElseReturn(executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (this.send == null && this.receive == null)
            throw ContractException(withTag(
                "Invalid example: '$name'. The example should contain at least one of the send or receive messages",
                executionMode = executionMode
            ))
        return this
    }

    /**
     * Builds a RECEIVE operation only when this example has a receive section and both the pattern
     * and value were supplied; otherwise it returns null. The operationId parameter shadows the
     * example's own property, and a null argument becomes an empty string.
     */
    fun receiveOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: ChannelDefinition
    ): Operation? {
        return if (this.receive != null && messagePattern != null && messageValue != null)
            Operation(
                this.name,
                Action.RECEIVE,
                channel,
                messagePattern,
                MessageExample(this.name, messageValue),
                operationId ?: ""
            )
        else
            null
    }

    /**
     * Same rule as receiveOperation but keyed on the send section, and the only builder here that
     * yields Action.SEND.
     */
    fun sendOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: ChannelDefinition
    ): Operation? {
        return if (this.send != null && messagePattern != null && messageValue != null)
            Operation(
                this.name,
                Action.SEND,
                channel,
                messagePattern,
                MessageExample(this.name, messageValue),
                operationId ?: ""
            )
        else null
    }

    /**
     * Keyed on the retry section; the retry message is modelled as something received, so the
     * action is RECEIVE.
     */
    fun retryOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: ChannelDefinition
    ): Operation? {
        return if (this.retry != null && messagePattern != null && messageValue != null)
            Operation(
                this.name,
                Action.RECEIVE,
                channel,
                messagePattern,
                MessageExample(this.name, messageValue),
                operationId ?: ""
            )
        else null
    }

    /**
     * Keyed on the dlq section and, like retry, built with Action.RECEIVE.
     */
    fun dlqOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: ChannelDefinition
    ): Operation? {
        return if (this.dlq != null && messagePattern != null && messageValue != null)
            Operation(
                this.name,
                Action.RECEIVE,
                channel,
                messagePattern,
                MessageExample(this.name, messageValue),
                operationId ?: ""
            )
        else null
    }

    companion object {
        /**
         * Pairs a parsed example with the file it came from so later log lines can name the file.
         */
        data class ExternalisedExampleFile(val file: File, val example: ExternalisedExample)

        private val parser = ExternalisedExampleParser()

        /**
         * The Kotlin module lets Jackson build the data class through its constructor, so omitted
         * optional sections take their declared defaults.
         */
        private val MAPPER = ObjectMapper().registerModule(KotlinModule.Builder().build())

        /**
         * The whole file is read into memory, and the file name with its extension is the name
         * used in error messages.
         */
        internal fun from(
            file: File,
            executionMode: ExecutionMode,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            return parseContent(file.readText(), executionMode, file.name, strictMode)
        }

        fun from(
            value: Value,
            executionMode: ExecutionMode,
            name: String,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            // The value is turned back into its string form and parsed as if it were file content.
            return parseContent(value.toStringLiteral(), executionMode, name, strictMode)
        }

        private fun parseContent(
            content: String,
            executionMode: ExecutionMode,
            name: String,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            // Parse errors and the send-or-receive check both end in the same catch, so both
            // produce the same "invalid example" message.
            return try {
                MAPPER.readValue(content, ExternalisedExample::class.java)
                    .throwIfInvalidElseReturn(executionMode)
            } catch (e: Exception) {
                val message = invalidExampleMessage(name, e)
                // Strict mode throws at once, which stops loading any further files in the same
                // walk.
                if (strictMode)
                    throw ContractException(message)

                consoleLogWithTag("$message${newLine}This example will be ignored!", executionMode = executionMode)
                // In lenient mode a broken example is logged and becomes null, and callers drop it
                // through mapNotNull.
                null
            }
        }

        /**
         * Unlike loadExternalisedExamples, invalid files are not dropped: each candidate file
         * yields a result carrying either the example or its parse issues.
         */
        fun loadExternalisedExampleFilesIncludingInvalid(
            specFile: File,
            executionMode: ExecutionMode = ExecutionMode.NONE,
            explicitExamplesDirPaths: List<String> = emptyList()
        ): List<ExternalisedExampleFileResult> {
            return getCandidateExampleFiles(
                specFile = specFile,
                executionMode = executionMode,
                explicitExamplesDirPaths = explicitExamplesDirPaths
            ).map {
                parseExampleFile(it, executionMode = executionMode)
            }
        }

        fun parseExampleFile(file: File, executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExampleFileResult {
            return parseExample(content = file.readText(), file = file, executionMode = executionMode)
        }

        fun parseExample(content: String, file: File, executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExampleFileResult {
            // The lenient parser reports problems as issues instead of throwing, so one bad file
            // does not stop the rest.
            val parseResult = parser.parseLenient(
                content = content,
                file = file,
                executionMode = executionMode
            )
            val parsedExample = parseResult.example
            // On success the name comes from the example's own name field and operations lists
            // each present section.
            return if (parsedExample != null) {
                ExternalisedExampleFileResult(
                    file = file,
                    example = parsedExample,
                    name = parsedExample.name,
                    operations = parsedExample.operations(),
                    parseIssues = emptyList()
                )
            } else {
                // On failure the file name without its extension stands in as the name, so
                // "order_created.json" is listed as "order_created".
                ExternalisedExampleFileResult(
                    file = file,
                    example = null,
                    name = file.nameWithoutExtension,
                    operations = emptyList(),
                    parseIssues = parseResult.issues
                )
            }
        }

        fun getCandidateExampleFiles(
            specFile: File,
            executionMode: ExecutionMode = ExecutionMode.NONE,
            explicitExamplesDirPaths: List<String> = emptyList()
        ): List<File> {
            // Each candidate directory is walked recursively, and only regular files whose
            // extension is exactly "json" are kept. The check is case-sensitive, so "A.JSON" is
            // skipped.
            return candidateExampleDirectories(
                specFile = specFile,
                executionMode = executionMode,
                explicitExamplesDirPaths = explicitExamplesDirPaths
            ).asSequence()
                .flatMap { directory ->
                    directory.walk().asSequence()
                }
                .filter { file ->
                    file.isFile && file.extension == "json"
                }
                .toList()
        }

        /**
         * Works out strict mode from the configuration for this spec and mode, then loads from
         * every candidate directory.
         */
        internal fun loadExternalisedExamples(
            specFile: File,
            executionMode: ExecutionMode,
            explicitExamplesDirPaths: List<String> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig(),
        ): List<ExternalisedExample> =
            loadExternalisedExamplesFromExplicitDir(
                specFile = specFile,
                executionMode = executionMode,
                explicitExamplesDirPaths = explicitExamplesDirPaths,
                strictMode = strictModeFor(ralraroConfig, specFile, executionMode)
            )

        internal fun loadExternalisedExamplesFromExplicitDir(
            specFile: File,
            executionMode: ExecutionMode,
            explicitExamplesDirPaths: List<String> = emptyList(),
            strictMode: Boolean = false
        ): List<ExternalisedExample> {

            // Logs each directory's name before reading it and concatenates examples in directory
            // order, so sibling-folder examples come first.
            return candidateExampleDirectories(
                specFile = specFile,
                executionMode = executionMode,
                explicitExamplesDirPaths = explicitExamplesDirPaths
            ).flatMap { dir ->
                consoleLogWithTag(
                    "Loading examples from externalised examples directory: ${dir.name}",
                    executionMode = executionMode
                )
                examplesFromFiles(dir, executionMode, strictMode)
            }
        }

        internal fun validatedOperationExchangeForExample(
            resolver: Resolver,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            example: ExternalisedExample,
            strictMode: Boolean = false
        ): ReturnValue<OperationExchange> {
            // The validator checks this example against the given exchanges and returns one result
            // for each candidate.
            val matches = ExternalisedExampleValidator.candidateValidationResultsForExample(
                resolver = resolver,
                executionMode = executionMode,
                operationExchanges = operationExchanges,
                example = example
            )
            // No chosen candidate means no exchange could match at all; the failure is logged
            // unless strict and returned to the caller.
            val match = ExternalisedExampleValidator.validationResultForCandidatesOrNull(matches, example)
                ?: run {
                    val failure = ExternalisedExampleValidator.noMatchingOperationFailure<OperationExchange>(example)
                    reportIssue(failure.failure.message, executionMode, strictMode)
                    return failure
                }

            // A successful match is returned without any logging.
            if (match is HasValue) return match
            val failure = (match as HasFailure).failure
            // In VALIDATE mode the caller reports failures itself, so logging here is skipped to
            // avoid printing them twice.
            if (executionMode != ExecutionMode.VALIDATE)
                reportIssue("The example ${example.name} is invalid:$newLine${failure.reportString()}", executionMode, strictMode)
            return match
        }

        fun resolvedOperationExchangeForExample(
            resolver: Resolver,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            example: ExternalisedExample,
            strictMode: Boolean = false
        ): ReturnValue<OperationExchange> {
            // Exactly one exchange whose topics and operation id line up is taken as-is with no
            // validation. Zero or several matches fall through to the validator to choose.
            val exactMatch = matchingOperationExchangesForExample(operationExchanges, example).singleOrNull()
            return exactMatch?.let { HasValue(it) }
                ?: validatedOperationExchangeForExample(
                    resolver = resolver,
                    executionMode = executionMode,
                    operationExchanges = operationExchanges,
                    example = example,
                    strictMode = strictMode
                )
        }

        internal fun matchingOperationExchangesForExample(
            operationExchanges: List<OperationExchange>,
            example: ExternalisedExample
        ): List<OperationExchange> {
            // An exchange is kept only if both the section topics and any explicit operation id
            // agree with the example.
            return operationExchanges.filter { exchange ->
                matchesTopology(exchange, example) && matchesOperationId(exchange, example)
            }
        }

        // Checks that the topics present in the example line up with the exchange's main, reply, retry and dlq operations
        private fun matchesTopology(exchange: OperationExchange, example: ExternalisedExample): Boolean {
            // Only seven section combinations can match. Send-only and receive-only examples need
            // an exchange with no reply, retry or dlq. The combined cases check the listed
            // sections and do not test the others for absence. Any other mix, such as send with
            // dlq, retry alone, or all four sections, gives false.
            return when {
                example.send != null && example.receive == null && example.retry == null && example.dlq == null ->
                    exchange.operation.topic == example.send.topic &&
                            exchange.replyOperation == null &&
                            exchange.retryOperation == null &&
                            exchange.dlqOperation == null

                example.receive != null && example.send == null && example.retry == null && example.dlq == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.replyOperation == null &&
                            exchange.retryOperation == null &&
                            exchange.dlqOperation == null

                example.receive != null && example.send != null && example.retry == null && example.dlq == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.replyOperation?.topic == example.send.topic

                example.receive != null && example.retry != null && example.send == null && example.dlq == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.retryOperation?.operation?.topic == example.retry.topic

                example.receive != null && example.dlq != null && example.send == null && example.retry == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.dlqOperation?.operation?.topic == example.dlq.topic

                example.receive != null && example.retry != null && example.send != null && example.dlq == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.retryOperation?.operation?.topic == example.retry.topic &&
                            exchange.replyOperation?.topic == example.send.topic

                example.receive != null && example.retry != null && example.dlq != null && example.send == null ->
                    exchange.operation.topic == example.receive.topic &&
                            exchange.retryOperation?.operation?.topic == example.retry.topic &&
                            exchange.dlqOperation?.operation?.topic == example.dlq.topic

                else -> false
            }
        }

        private fun matchesOperationId(exchange: OperationExchange, example: ExternalisedExample): Boolean {
            // A missing or blank operationId matches every exchange. Otherwise any operation in
            // the exchange with the same id is enough.
            val operationId = example.operationId?.takeIf { it.isNotBlank() } ?: return true
            return exchange.allOperations.any { it.operationId == operationId }
        }

        internal fun externalExamplesBasedOperationExchanges(
            resolver: Resolver,
            specFile: File,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            ralraroConfig: RalraroConfig = ralraroConfig(),
            examples: List<ExternalisedExample> = loadExternalisedExamples(specFile, executionMode, ralraroConfig = ralraroConfig)
        ): List<OperationExchange> {
            val strictMode = strictModeFor(ralraroConfig, specFile, executionMode)
            return examples.map { example ->
                validatedOperationExchangeForExample(resolver, executionMode, operationExchanges, example, strictMode)
            }.mapNotNull { match: ReturnValue<OperationExchange> ->
                when (match) {
                    is HasValue -> match.value
                    is ReturnFailure -> {
                        // In strict mode the first failing example throws with its full report.
                        // The failure was not logged earlier, because reportIssue stays silent
                        // when strict.
                        if (strictMode)
                            throw ContractException(match.toFailure().reportString())
                        // In lenient mode failing examples are dropped, so the returned list can
                        // be shorter than the examples list.
                        null
                    }
                    else -> null
                }
            }
        }

        /**
         * Strictness applies only to MOCK and TEST. The "== true" comparison treats an unset
         * configuration value as false.
         */
        private fun strictModeFor(ralraroConfig: RalraroConfig, specFile: File, executionMode: ExecutionMode): Boolean =
            when (executionMode) {
                ExecutionMode.MOCK -> ralraroConfig.getStubStrictMode(specFile) == true
                ExecutionMode.TEST -> ralraroConfig.testStrictMode == true
                else -> false
            }

        private fun examplesFromFiles(
            dir: File,
            executionMode: ExecutionMode,
            strictMode: Boolean
        ): List<ExternalisedExample> {
            // Strips the file pairing and keeps only the parsed examples.
            return exampleFilesIn(dir, executionMode, strictMode)
                .map { file -> file.example }
        }

        private fun exampleFilesIn(dir: File, executionMode: ExecutionMode, strictMode: Boolean): List<ExternalisedExampleFile> {
            // Walks the directory recursively, parses each .json file, and drops files that yield
            // null in lenient mode. Every example that loads is logged by its name field.
            return dir
                .walk()
                .filter { it.hasJsonExtension() }
                .mapNotNull { file ->
                    from(file, executionMode, strictMode)?.let { example ->
                        consoleLogWithTag("Example read from '${example.name}'", executionMode = executionMode)
                        ExternalisedExampleFile(file = file, example = example)
                    }
                }.toList()
        }

        /**
         * For a spec at /specs/orders.yaml the canonical parent is /specs, and the result is
         * /specs/orders_examples. Because the interpolated parent is an absolute path, resolve
         * returns that path directly. Null is returned when it is not an existing directory.
         */
        private fun File.examplesDirectoryFor(): File? =
            canonicalFile.run {
                parentFile.resolve("${parent}/${nameWithoutExtension}_examples")
            }.takeIf { it.exists() && it.isDirectory }

        private fun candidateExampleDirectories(
            specFile: File,
            executionMode: ExecutionMode,
            explicitExamplesDirPaths: List<String>
        ): List<File> {
            // TEST and MOCK read per-spec directory lists from configuration; every other mode
            // falls back to the general examples list.
            val configuredExamplesDirs = when (executionMode) {
                ExecutionMode.TEST -> ralraroConfig().getTestExampleDirs(specFile)
                ExecutionMode.MOCK -> ralraroConfig().getStubExampleDirs(specFile)
                else -> ralraroConfig().examples
            }

            // Explicit paths come first, then the comma-separated entries of
            // RALRARO_KAFKA_EXAMPLES_DIR, then configured directories. Entries are trimmed,
            // blanks are dropped and exact string duplicates are removed. The spec's sibling
            // "_examples" directory is put ahead of all of them. Paths that are not existing
            // directories are dropped without a message.
            return (
                explicitExamplesDirPaths.asSequence() +
                    read("RALRARO_KAFKA_EXAMPLES_DIR").split(",").asSequence() +
                    configuredExamplesDirs.asSequence()
                ).map(String::trim)
                .filter(String::isNotBlank)
                .distinct()
                .toList()
                .map(::File)
                .let { externalExampleDirs ->
                    (listOfNotNull(specFile.examplesDirectoryFor()) + externalExampleDirs)
                }
                .filter { dir -> dir.exists() && dir.isDirectory }
        }

        /**
         * Prints only in lenient mode; in strict mode the caller is expected to throw the failure
         * instead.
         */
        private fun reportIssue(message: String, executionMode: ExecutionMode, strictMode: Boolean) {
            if (!strictMode) consoleLogWithTag(message, executionMode)
        }

        /**
         * Requires a regular file, so a directory named "x.json" is skipped, and the extension
         * check is case-sensitive.
         */
        private fun File.hasJsonExtension(): Boolean = this.isFile && extension == "json"

        /**
         * Lists one operation per present section, always in the order receive, send, retry, dlq,
         * each labelled with its section name and topic.
         */
        private fun ExternalisedExample.operations(): List<ExternalisedExampleOperation> {
            return operationsFor(
                receive = receive,
                send = send,
                retry = retry,
                dlq = dlq
            )
        }

        private fun operationsFor(
            receive: ExternalisedExamplePayload?,
            send: ExternalisedExamplePayload?,
            retry: ExternalisedExamplePayload?,
            dlq: ExternalisedExamplePayload?
        ): List<ExternalisedExampleOperation> {
            return buildList {
                receive?.let { add(ExternalisedExampleOperation("receive", it.topic)) }
                send?.let { add(ExternalisedExampleOperation("send", it.topic)) }
                retry?.let { add(ExternalisedExampleOperation("retry", it.topic)) }
                dlq?.let { add(ExternalisedExampleOperation("dlq", it.topic)) }
            }
        }

        private fun invalidExampleMessage(name: String, exception: Exception): String {
            // When the exception has no message, a generic line naming the example is used
            // instead, so the text is never blank.
            return "Async example '$name' is invalid due the following reason/s:${newLine}${exception.message ?: "Example $name is not a valid async example."}"
        }
    }
}
