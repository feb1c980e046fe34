/*
 * Turns a parsed response of one of five shapes, together with the request that produced it, into
 * a Slice reply. Each constructor copies the response's type tag into commandName and its payload
 * into rawValue or arguments, and keeps the request. execute then chooses a formatter by checking
 * the primary flag, then the secondary flag, and then the formatters entry for commandName. If
 * none of these gives a result, it falls back to the unsupported-type formatter.
 */
package io.ralraro.redis.response

import com.github.fppt.jedismock.datastructures.Slice
import io.ralraro.redis.mockserver.formatters
import io.ralraro.redis.mockserver.noMatchFormatter
import io.ralraro.redis.mockserver.unexpectedTypeFormatter
import io.ralraro.redis.mockserver.unsupportedTypeFormatter

class RedisCommand() {
    lateinit var commandName: String
    lateinit var rawValue: String
    lateinit var arguments: Array<String>
    lateinit var request: CommandRequest
    /**
     * Checked first in execute, so when set it overrides both isSecondary and the lookup by
     * commandName.
     */
    private var isPrimary: Boolean = false
    /**
     * Only the ValueResponse constructor can set this, and it defaults to false there too.
     */
    private var isSecondary: Boolean = false

    constructor(
        response: RalraroAtomResponse,
        primary: Boolean,
        request: CommandRequest
    ) : this() {
        commandName = response.type
        isPrimary = primary
        // Atom responses carry no value, so rawValue is set to an empty string rather than left
        // uninitialized.
        rawValue = ""
        this.request = request
    }

    constructor(
        response: RalraroErrorResponse,
        primary: Boolean,
        request: CommandRequest
    ) : this() {
        commandName = response.type
        isPrimary = primary
        rawValue = response.value
        this.request = request
    }

    /**
     * This is the only constructor that sets arguments, and the only one that leaves rawValue
     * unset. Reading a lateinit field that was never set throws
     * UninitializedPropertyAccessException.
     */
    constructor(
        response: ListResponse,
        primary: Boolean,
        request: CommandRequest
    ) : this() {
        commandName = response.type
        arguments = response.items.toStringArray()
        isPrimary = primary
        this.request = request
    }

    constructor(
        response: RalraroStringResponse,
        primary: Boolean,
        request: CommandRequest
    ) : this() {
        commandName = response.type
        rawValue = response.value
        isPrimary = primary
        this.request = request
    }

    constructor(
        response: ValueResponse,
        primary: Boolean,
        request: CommandRequest,
        secondary: Boolean = false
    ) : this() {
        commandName = response.type
        // Whatever object the value was parsed into is stringified with toString, so a nested
        // object or list ends up as that object's toString text.
        rawValue = response.value.toString()
        isPrimary = primary
        this.request = request
        isSecondary = secondary
    }

    private fun Array<RalraroStringResponse>.toStringArray(): Array<String> {
        // Keeps each element's value, drops its type and preserves order: elements with values "a"
        // and "b" give ["a","b"].
        return this.toList().stream().map { it.value }.toList().toTypedArray()
    }

    fun execute(): Slice {
        if (isPrimary)
            return noMatchFormatter.invoke(this)
        if (isSecondary)
            return unexpectedTypeFormatter.invoke(this)

        // Reached only when neither flag is set. The key is the type tag exactly as received, so a
        // tag differing only in case finds no entry.
        val formatter = formatters[this.commandName]
        if (formatter!= null) {
            val result = formatter(this)
            if (result != null)
                return result
        }

        // No formatter for this type, or it produced nothing
        return unsupportedTypeFormatter.invoke(this)
    }

    /**
     * Type tag strings that commandName may hold. None of them is referenced inside this class.
     */
    companion object {
        const val LONG_TYPE: String = "long"
        const val STRING_TYPE = "string"
        const val ARRAY_TYPE = "array"
        const val ERROR_TYPE = "error"
        const val NULL_TYPE = "null"
        const val OK_TYPE = "ok"
    }
}
