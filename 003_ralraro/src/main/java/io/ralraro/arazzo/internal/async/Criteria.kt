/*
 * Decides whether a condition holds against a map of variables and returns the outcome as a
 * Result, picking the method from the criteria type. Simple conditions have their $-prefixed
 * references rewritten as accessor paths and run as MVEL boolean expressions. Regex criteria turn
 * the context reference into an MVEL "~=" match. JsonPath criteria first read the context value
 * out of the variables and then apply the condition to that value. Before any MVEL run, every
 * identifier in the expression is inserted with a null value into a tree built from the variables,
 * and MVEL sees that tree's raw map.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonProperty
import com.jayway.jsonpath.JsonPath
import io.ralraro.arazzo.internal.criteria.ExpressionParser
import io.ralraro.arazzo.internal.criteria.Token
import io.ralraro.arazzo.internal.path.DataNode
import io.ralraro.arazzo.internal.path.PathSegment
import io.ralraro.core.Result
import io.ralraro.core.log.consoleDebug
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import org.mvel2.CompileException
import org.mvel2.MVEL
import java.util.regex.Matcher
import java.util.regex.Pattern

data class Criteria(
    @field:JsonProperty("condition")
    val condition: String,

    @field:JsonProperty("context")
    val context: String? = null,

    @field:JsonProperty("type")
    val type: CriteriaType
) {
    companion object {
        /**
         * Matches a $ followed by path characters, plus any further runs of those characters
         * joined by single spaces; the match stops at the first character outside the class, such
         * as the space-then-"==" in "$x == 1".
         */
        private val placeholderPattern = Pattern.compile("(\\$[a-zA-Z0-9_#/.\\-~]+(?: [a-zA-Z0-9_#/.\\-~]+)*)")
        /**
         * Keys matching this are joined with a dot; all other keys are written as quoted bracket
         * segments.
         */
        private val identifierRegex = Regex("^[a-zA-Z_$][a-zA-Z0-9_$]*$")

        // Rewrites every runtime-expression reference in the text as an accessor path
        private fun replacePlaceholders(value: String): String {
            val matcher = placeholderPattern.matcher(value)
            val result = StringBuffer()
            while (matcher.find()) {
                val path = matcher.group(1)
                // The generated path can contain $ or backslashes, which appendReplacement would
                // otherwise read as group references or escapes.
                matcher.appendReplacement(result, Matcher.quoteReplacement(formatReference(path)))
            }
            matcher.appendTail(result)
            return result.toString()
        }

        private fun formatReference(path: String): String {
            // Blank references are returned as they are, without being parsed.
            if (path.isBlank()) return path
            return buildJsonPath(path)
        }

        /**
         * For example, the segments Key "a", Key "b-c", Idx 2 give a['b-c'][2].
         */
        private fun buildJsonPath(path: String): String {
            val segments = PathSegment.parser.parse(path)
            return buildString {
                segments.forEachIndexed { index, segment ->
                    when (segment) {
                        is PathSegment.Key -> {
                            val key = segment.key
                            // The first key is written raw, with no leading dot, whatever
                            // characters it holds.
                            if (index == 0) {
                                append(key)
                            } else if (key.matches(identifierRegex)) {
                                append(".").append(key)
                            } else {
                                // Single quotes inside the key are escaped with a backslash so
                                // they do not end the quoted segment.
                                append("['").append(key.replace("'", "\\'")).append("']")
                            }
                        }

                        is PathSegment.Idx -> {
                            append("[").append(segment.index).append("]")
                        }
                    }
                }
            }
        }
    }

    fun evaluate(variables: Map<String, Any?>): Result {
        return when (type) {
            CriteriaType.SIMPLE -> {
                evaluateExpression(replacePlaceholders(condition), variables)
            }

            CriteriaType.REGEX -> {
                // A null context stays null and causes evaluateRegex to throw.
                val target = context?.let { formatReference(it) }
                evaluateRegex(target, condition, variables)
            }

            CriteriaType.JSON_PATH -> {
                val target = context?.let { formatReference(it) }
                evaluateJsonPath(target, condition, variables)
            }

            CriteriaType.XPATH -> {
                // Unlike evaluation errors, an unsupported type throws instead of returning a
                // Failure.
                throw ContractException("Criteria type not yet supported: ${type.value}", type.value)
            }
        }
    }

    private fun evaluateJsonPath(context: String?, condition: String, variables: Map<String, Any?>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for JsonPath criteria", condition)
        }

        val contextPath = "$." + context.escapeSegment()
        val jsonContext = try {
            // The variables map itself serves as the JSON document that the rooted path is read
            // from.
            JsonPath.read<Any>(variables, contextPath)
        } catch (e: Throwable) {
            consoleDebug(exceptionCauseMessage(e))
            // A context that cannot be resolved becomes a Failure and is logged only at debug
            // level.
            return Result.Failure("Evaluation failed for context: $context, condition: $condition. Error: ${e.message}")
        }

        return try {
            // The condition is a JsonPath of its own, evaluated against the extracted value rather
            // than the whole variables map.
            val result = JsonPath.read<Any>(jsonContext, condition)
            when {
                // Filters and wildcards return lists, so an empty list means nothing matched.
                result is List<*> -> {
                    if (result.isNotEmpty()) Result.Success()
                    else Result.Failure("Criteria not met: $condition")
                }
                // Any non-null value that is not a list counts as met.
                result != null -> Result.Success()
                else -> Result.Failure("Criteria not met: $condition")
            }
        } catch (t: Throwable) {
            Result.Failure("Criteria evaluation error: $condition. Error: ${t.message}")
        }
    }

    private fun evaluateRegex(context: String?, condition: String, variables: Map<String, Any?>): Result {
        if (context.isNullOrBlank()) {
            throw ContractException("Context cannot be empty for Regex criteria", this.condition)
        }

        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a\d'x becomes a\\d\'x inside the MVEL string literal.
        val escapedCondition = condition
            .replace("\\", "\\\\")
            .replace("'", "\\'")

        val expression = "${context.escapeSegment()} ~= '$escapedCondition'"
        return evaluateExpression(expression, variables)
    }

    private fun evaluateExpression(expression: String, variables: Map<String, Any?>): Result {
        val vars = buildVariables(variables, expression)
        val result = try {
            MVEL.evalToBoolean(expression, vars)
        } catch (t: CompileException) {
            consoleLog(exceptionCauseMessage(t))
            return Result.Failure("Expression parsing failed: $expression. Error: ${t.message}")
        } catch (t: Throwable) {
            consoleLog(exceptionCauseMessage(t))
            return Result.Failure("Evaluation failed: $expression. Error: ${t.message}")
        }
        return if (result) Result.Success() else Result.Failure("Criteria not met: $expression")
    }

    // Registers every identifier used by the expression in the variable tree before evaluation
    private fun buildVariables(variables: Map<String, Any?>, expression: String): Map<String, Any?> {
        val tokens = ExpressionParser.create(expression).tokenizeSource()
        val identifiers = tokens.filterIsInstance<Token.IdentifierToken>()
            .map { it.name }
            .filterNot { it == "null" }
            .map { it.escapeSegment() }
        val context = DataNode.factory.create(variables)
        identifiers.forEach { identifier ->
            context.insertAtName(identifier, null, lenient = false)
        }
        // The cast depends on the tree having been built from a map.
        return context.toRaw() as Map<String, Any?>
    }
}
