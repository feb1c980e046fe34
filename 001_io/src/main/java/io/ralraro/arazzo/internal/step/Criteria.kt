/*
 * Evaluates one criterion against a map of values and returns a Result. The type picks the path.
 * Simple conditions are parsed by CriterionParser, rewritten by ExpressionFormatter and run as
 * MVEL boolean expressions. Regex conditions become an MVEL `~=` match on the context. JSON path
 * conditions first read the context out of the map with JsonPath, then apply the condition to that
 * value. Both MVEL paths pass through buildContextMap so every referenced name exists before
 * evaluation. Most evaluation problems come back as Result.Failure, while XPATH and a blank regex
 * or JSON path context throw ContractException.
 */
package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.annotation.JsonProperty
import com.jayway.jsonpath.JsonPath
import io.ralraro.arazzo.internal.conversion.StructuredData
import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import org.mvel2.CompileException
import org.mvel2.MVEL

/**
 * Depending on type, condition holds an expression, a regex pattern or a JsonPath. Context is read
 * only by the REGEX and JSON_PATH branches.
 */
data class Criteria(
    @JsonProperty("condition") val condition: String,
    @JsonProperty("context") val context: String? = null,
    @JsonProperty("type") val type: CriteriaType
) {
    fun evaluate(map: Map<String, Any>): Result {
        // The when covers every CriteriaType, so adding an enum entry will not compile until a
        // branch is added here.
        return when (type) {
            CriteriaType.SIMPLE -> evaluateExpression(condition, map)
            CriteriaType.REGEX -> {
                val runtimeExpression = toRuntimeExpression(context)
                evaluateRegex(runtimeExpression, condition, map)
            }
            CriteriaType.JSON_PATH -> {
                val runtimeExpression = toRuntimeExpression(context)
                evaluateJsonPath(runtimeExpression, condition, map)
            }
            // Unlike the other branches, this throws instead of returning a Failure.
            CriteriaType.XPATH -> throw ContractException("Criteria type not yet supported: ${type.value}", breadCrumb = type.value)
        }
    }

    /**
     * A null or blank context is returned unchanged, so the evaluator's own blank check raises the
     * ContractException. Only a real context goes through the formatter.
     */
    private fun toRuntimeExpression(context: String?): String? {
        if (context.isNullOrBlank()) {
            return context
        }
        return ExpressionFormatter.formatRuntimeExpression(context)
    }

    private fun evaluateJsonPath(context: String?, condition: String, map: Map<String, Any>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for JsonPath criteria", breadCrumb = condition)
        }
        // The converted name is rooted at "$." so it is read from the top of the map. If
        // toExpressionName yields x, the path is "$.x".
        val contextPath = "$." + ArazzoWorkflowUtils.toExpressionName(context)
        val contextValue = try {
            // A path that cannot be read, or any other error, is logged at debug level and turned
            // into a Failure naming both context and condition.
            JsonPath.read<Any>(map, contextPath)
        } catch (e: Throwable) {
            consoleDebug(exceptionCauseMessage(e))
            return Result.Failure("Evaluation failed for context: $context, condition: $condition. Error: ${e.message}")
        }
        return try {
            // The condition runs against the extracted value, not the whole map.
            val evalResults = JsonPath.read<Any>(contextValue, condition)
            // A list result counts as met only when it has matches; any other non-null value counts as met
            val success = when (evalResults) {
                is List<*> -> evalResults.isNotEmpty()
                // A filter that matches nothing returns [], which becomes a Failure.
                null -> false
                else -> true
            }
            if (success) Result.Success() else Result.Failure("Criteria not met: $condition")
        } catch (e: Throwable) {
            Result.Failure("Criteria evaluation error: $condition. Error: ${e.message}")
        }
    }

    private fun evaluateRegex(context: String?, condition: String, map: Map<String, Any>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for Regex criteria", breadCrumb = this.condition)
        }
        // Escape the pattern so it can sit inside a single-quoted MVEL string literal
        val escaped = condition.replace("\\", "\\\\").replace("'", "\\'")
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a'b becomes 'a\'b' in the expression.
        val expression = "${ArazzoWorkflowUtils.toExpressionName(context)} ~= '$escaped'"
        // The runtime expression is the only key guaranteed to be in the MVEL context.
        val contextMap = buildContextMap(map, listOf(context))
        return evaluateMvel(expression, contextMap)
    }

    private fun evaluateExpression(expression: String, map: Map<String, Any>): Result {
        // Parse errors never reach MVEL. Every diagnostic is joined into one Failure message.
        return when (val parsed = CriterionParser.parse(expression)) {
            is CriterionResult.Failure -> Result.Failure(formatErrors(parsed.diagnostics))
            is CriterionResult.Success -> {
                val parsedExpression = parsed.value
                val formatted = ExpressionFormatter.format(parsedExpression)
                // References come from the parsed tree, so each variable the formatted expression
                // names gets a key in the context.
                val references = ExpressionFormatter.collectReferences(parsedExpression)
                val contextMap = buildContextMap(map, references)
                evaluateMvel(formatted, contextMap)
            }
        }
    }

    private fun evaluateMvel(formatted: String, contextMap: Map<String, Any?>): Result {
        return try {
            // A false result is reported with the formatted expression rather than the original
            // condition.
            val result = MVEL.evalToBoolean(formatted, contextMap)
            if (result) {
                Result.Success()
            } else {
                Result.Failure("Criteria not met: $formatted")
            }
        } catch (exception: CompileException) {
            consoleLog(exceptionCauseMessage(exception))
            return Result.Failure("Expression parsing failed: $formatted. Error: ${exception.message}")
        } catch (e: Throwable) {
            consoleLog(exceptionCauseMessage(e))
            return Result.Failure("Evaluation failed: $formatted. Error: ${e.message}")
        }
    }

    // Ensures every referenced key exists in the evaluation context, without overwriting present values
    private fun buildContextMap(map: Map<String, Any>, keys: Iterable<String>): Map<String, Any?> {
        // The map is converted to StructuredData so keys can be inserted, then resolve() turns it
        // back into a plain map for MVEL.
        val structured = with(StructuredData) { map.toMapData() }
        keys.forEach {
            if (it.isNotBlank()) {
                // Because overwrite is false, existing values stay as they are, and a name with no
                // value resolves to null.
                structured.insert(it, null, overwrite = false)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return structured.resolve() as Map<String, Any?>
    }

    companion object {
        /**
         * Each diagnostic reads "message at range. Expression: expr." plus " Hint: h" when a hint
         * exists, and diagnostics are joined with "; ".
         */
        private fun formatErrors(errors: List<CriterionExpressionDiagnostic>): String {
            return errors.joinToString("; ") { error ->
                val hint = error.hint?.let { " Hint: $it" }.orEmpty()
                "${error.message} at ${error.range}. Expression: ${error.expression}.$hint"
            }
        }
    }
}
