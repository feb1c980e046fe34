/*
 * Converts parsed protobuf message definitions into contract patterns and looks them up later.
 * fromMessage sends each field type through patternForType, which maps strings, booleans,
 * timestamps, numbers, enums and references to other messages to patterns. Number, string and
 * boolean fields carry their validation options into those patterns, and message references become
 * DeferredPattern keyed "(Name)". toResolver registers every message under that same "(Name)" key
 * so the deferred references resolve. create and findMessage then pick one MessagePattern by name
 * and example, and each instance can parse or generate values from its optional example.
 */
package io.ralraro.grpc.message

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmailPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.proto.constants.WellKnownTypes
import io.ralraro.grpc.proto.constants.WellKnownTypes.BOOL
import io.ralraro.grpc.proto.constants.WellKnownTypes.GOOGLE_TIMESTAMP
import io.ralraro.grpc.proto.constants.WellKnownTypes.STRING
import io.ralraro.grpc.proto.constants.FieldOption.CONST
import io.ralraro.grpc.proto.constants.FieldOption.EMAIL
import io.ralraro.grpc.proto.constants.FieldOption.GT
import io.ralraro.grpc.proto.constants.FieldOption.GTE
import io.ralraro.grpc.proto.constants.FieldOption.LT
import io.ralraro.grpc.proto.constants.FieldOption.LTE
import io.ralraro.grpc.proto.constants.FieldOption.MAX_LEN
import io.ralraro.grpc.proto.constants.FieldOption.MIN_LEN
import io.ralraro.grpc.proto.constants.FieldOption.PATTERN
import io.ralraro.grpc.model.EnumType
import io.ralraro.grpc.model.FieldValidation
import io.ralraro.grpc.model.Message as ProtoMessage
import io.ralraro.grpc.model.MessageField
import io.ralraro.grpc.model.OneOfMessageField
import io.ralraro.grpc.support.addOptionalSuffix
import io.ralraro.grpc.support.logDebug
import io.ralraro.grpc.support.toCamelCase
import java.math.BigDecimal

data class MessagePattern(
    val name: String,
    val pattern: Pattern,
    val example: ExampleDetails? = null,
    val packageName: String? = null,
) {
    /**
     * Falls back to the bare name when packageName is null or blank; name "Reply" in package
     * "shop.v1" gives "shop.v1.Reply", and matchesName accepts either spelling.
     */
    private val qualifiedName: String = if (packageName.isNullOrBlank()) name else "$packageName.$name"

    fun matchesName(name: String): Boolean = name == this.name || name == this.qualifiedName

    fun exampleText(): String? {
        return example?.text
    }

    /**
     * Returns null when there is no example; otherwise parses the example text with this message's
     * pattern, using resolver.copy(true) in place of the caller's resolver.
     */
    fun exampleValue(resolver: Resolver): Value? {
        return exampleText()?.let {
            pattern.parse(it, resolver.copy(true))
        }
    }

    /**
     * Parses the example against the pattern, then has the pattern rebuild itself from the parsed
     * value, with unwrap turning each value into a pattern; parse errors propagate to the caller.
     */
    fun examplePattern(resolver: Resolver, unwrap: (Value) -> Pattern): Pattern? {
        return exampleText()?.let {
            val patternValue: Value = pattern.parse(it, resolver)

            pattern.patternFrom(patternValue, resolver, unwrap)
        }
    }

    /**
     * An empty JSON object is returned both when there is no example and when generation from the
     * example pattern yields null.
     */
    fun generateValue(resolver: Resolver): Value {
        val patternValue = examplePattern(resolver, ::unwrapExactPattern)
        patternValue?.generate(resolver)?.let { return it }

        return JSONObjectValue()
    }

    /**
     * Passed as unwrap to examplePattern, so each example value becomes a pattern through
     * exactMatchElseType.
     */
    private fun unwrapExactPattern(value: Value): Pattern = value.exactMatchElseType()

    companion object {
        fun fromMessage(
            message: ProtoMessage,
            enums: List<EnumType>,
            messages: List<ProtoMessage>,
        ): MessagePattern {
            // Messages that report themselves as well-known types are mapped by full name to a
            // single pattern, skipping field handling, so the timestamp type becomes
            // DateTimePattern.
            if (message.isWellKnownType()) {
                val pattern = patternForType(message.fullName, enums, messages)
                return MessagePattern(message.name, pattern, packageName = message.packageName)
            }

            val messagePattern: Pattern = when {
                message.oneOfs.isNotEmpty() -> buildOneOf(message.oneOfs, message.fields, enums, messages)
                // Readers ignore fields they don't know, so a message accepts keys it doesn't declare
                // (a field added to a reply is compatible); a message without fields stays closed, which
                // marks a message that carries no data.
                else -> JSONObjectPattern(
                    fieldPatterns(message.fields, enums, messages),
                    additionalProperties = if (message.fields.isEmpty()) AdditionalProperties.NoAdditionalProperties else AdditionalProperties.FreeForm
                )
            }

            // Only the short name is stored; the package is kept separately for matchesName.
            return MessagePattern(message.name, messagePattern, packageName = message.packageName)
        }

        private fun buildOneOf(
            oneOfs: List<ProtoMessage>,
            fields: List<MessageField>,
            enums: List<EnumType>,
            messages: List<ProtoMessage>,
        ): AnyPattern {
            // For groups A{a1,a2} and B{b1} with regular field f, this gives (A,[f,a1]),
            // (A,[f,a2]), (B,[f,b1]). Entries from different groups are then paired into
            // [f,b1,a1], [f,b1,a2], [f,a1,b1] and [f,a2,b1]. With a single group there is no pair,
            // so each entry's own list, [f,a1] and [f,a2], becomes an option. Pairing joins
            // exactly two entries at a time.
            val oneOfFields = oneOfs
                .asSequence()
                .flatMap { fieldSequence(fields, it) }

            // one object option per combination of fields taken from different oneOf groups
            val options = oneOfFields
                .flatMap { expandFields(oneOfFields, it) }
                .ifEmpty { fieldLists(oneOfFields) }
                .map { objectPattern(enums, messages, it) }

            return AnyPattern(options.toList(), extensions = emptyMap())
        }

        // Each option of one group is joined with all of the message's regular fields and tagged
        // with the group's name, so that expandFields never combines two options of the same
        // group.
        private fun fieldSequence(allFields: List<MessageField>, message: ProtoMessage): Sequence<OneOfMessageField> {
            return message.fields.asSequence().map { option ->
                appendField(message, allFields, option)
            }
        }

        private fun fieldPatterns(
            fields: List<MessageField>,
            enums: List<EnumType>,
            messages: List<ProtoMessage>,
        ): Map<String, Pattern> {
            // associate keeps the last pattern when two fields produce the same key.
            return fields.associate { field ->
                val basePattern: Pattern = patternForType(field.type, enums, messages, field.parsedOptions)

                // Optional fields get the optional suffix on their camel-cased name, and required
                // fields keep the bare camel-cased name.
                val fieldName = when (field.isRequired()) {
                    true -> field.name.toCamelCase()
                    false -> field.name.toCamelCase().addOptionalSuffix()
                }

                // For repeated fields the validation options stay on the element pattern and the
                // list wraps it.
                when (field.label == "REPEATED") {
                    true -> fieldName to ListPattern(basePattern)
                    false -> fieldName to basePattern
                }
            }
        }

        private fun patternForType(
            type: String,
            enums: List<EnumType>,
            messages: List<ProtoMessage>,
            fieldOptions: List<FieldValidation> = emptyList(),
        ): Pattern {
            // Order matters: string, bool and timestamp are tested before the general well-known
            // check, so every other well-known type ends up as a number.
            return when {
                type == STRING.typeName() -> stringPattern(fieldOptions)
                type == BOOL.typeName() -> booleanPattern(fieldOptions)
                type == GOOGLE_TIMESTAMP.typeName() -> DateTimePattern
                WellKnownTypes.isWellKnown(type) -> numberPattern(fieldOptions, type)
                hasEnumType(enums, type) -> enumPattern(enums, type)
                hasMessageType(messages, type) -> deferredPattern(messages, type)
                else -> {
                    // Unsupported types become an exact string value naming the type, so matching
                    // against real data is expected to fail.
                    logDebug("**ERROR** Message type '$type' isn't supported. Using a temporary fallback - some failures are expected.")
                    ExactValuePattern(StringValue("Unknown type: '${type}'"))
                }
            }
        }

        fun toPatternMap(messages: List<MessagePattern>): Resolver = messages.toResolver()

        /**
         * The message named name; with exampleBody, the one carrying the example of that request
         * body and kind, else the one without an example.
         */
        fun create(messages: List<MessagePattern>, name: String, serviceName: String, exampleBody: String?, kind: ExampleKind): MessagePattern =
            messages.find {
                // With no exampleBody, only a message without an example matches. Otherwise the
                // example kind and JSON body must both equal the requested ones, and the kind
                // check also proves example is non-null for the body comparison.
                it.matchesName(name) && if (exampleBody == null) it.example == null else it.example?.kind == kind && it.example.jsonBody == exampleBody
            } ?: throw ContractException("Message type $name referred by the service $serviceName is missing in the spec.")

        fun List<MessagePattern>.findMessage(name: String, serviceName: String, type: String? = null): MessagePattern {
            // With type null this matches a message whose example is null or whose example key is
            // null.
            return this.find { it.matchesName(name) && it.example?.key == type } ?: throw ContractException("Message type $name referred by the service $serviceName is missing in the spec.")
        }

        // The fields of every top-level object message are merged into one map, with later
        // messages winning on equal keys. Each message is then added under "(Name)", the key that
        // deferredPattern emits.
        fun List<MessagePattern>.toResolver(): Resolver {
            return this.map {
                it.pattern
            }.filterIsInstance<JSONObjectPattern>().flatMap {
                it.pattern.entries
            }.associate {
                it.key to it.value
            }.plus(this.associate {
                "(${it.name})" to (it.pattern.unwrapValue() ?: it.pattern)
            }).let {
                Resolver(newPatterns = it)
            }
        }

        // A single-field object holding only "value" or "value?" registers as that field's
        // pattern, so a wrapper whose only field is value?: string resolves as a plain string.
        private fun Pattern.unwrapValue(): Pattern? {
            if (this !is JSONObjectPattern)
                return null

            if(this.pattern.size != 1)
                return null

            return when {
                pattern.containsKey("value") -> pattern.getValue("value")
                pattern.containsKey("value?") -> pattern.getValue("value?")
                else -> null
            }
        }

        private fun expandFields(
            fields: Sequence<OneOfMessageField>,
            baseField: OneOfMessageField,
        ): Sequence<List<MessageField>> {
            // An entry is paired only with entries from other groups; same-group entries are
            // filtered out by name.
            return fields.filter { hasDifferentName(baseField, it) }.map { mergeFields(baseField, it) }
        }

        private fun hasDifferentName(m1: OneOfMessageField, m2: OneOfMessageField): Boolean {
            return m2.name != m1.name
        }

        private fun mergeFields(m1: OneOfMessageField, m2: OneOfMessageField): List<MessageField> {
            // Duplicates shared by both lists, such as the regular fields, appear once, with m2's
            // fields first.
            return (m2.fields + m1.fields).toSet().toList()
        }

        private fun fieldLists(fields: Sequence<OneOfMessageField>): Sequence<List<MessageField>> {
            return fields.map(::fieldsOf)
        }

        private fun objectPattern(
            enums: List<EnumType>,
            messages: List<ProtoMessage>,
            fields: List<MessageField>
        ): JSONObjectPattern {
            // oneOf options accept undeclared keys, like messages with fields.
            return JSONObjectPattern(fieldPatterns(fields, enums, messages), additionalProperties = AdditionalProperties.FreeForm)
        }

        private fun fieldsOf(oneOfField: OneOfMessageField): List<MessageField> {
            return oneOfField.fields
        }

        private fun appendField(field: ProtoMessage, allFields: List<MessageField>, option: MessageField): OneOfMessageField {
            return OneOfMessageField(field.name, allFields + option)
        }

        /**
         * Gets validation options with string type and returns an object of the Pattern pattern class in ralraro
         */
        private fun stringPattern(fieldOptions: List<FieldValidation>): Pattern {
            // Without any options, a plain string pattern is returned.
            if (fieldOptions.isEmpty())
                return StringPattern(STRING.typeName())

            // Only options tagged with the string type are kept, and each option's value supplies
            // one key/value entry.
            val fieldOptionsMap: Map<String, Any> = fieldOptions
                .filter { it.name == STRING.typeName() }
                .associate { field -> field.value }

            // intValue throws NumberFormatException when a length option is not an integer.
            val max = intValue(fieldOptionsMap, MAX_LEN.optionName())
            val min = intValue(fieldOptionsMap, MIN_LEN.optionName())
            val regex = stringValue(fieldOptionsMap, PATTERN.optionName())

            val basePattern = StringPattern(STRING.typeName(), maxLength = max, minLength = min, regex = regex)

            // Email applies only when the option's text reads "true", ignoring case; any other
            // value, or no option, leaves the base pattern.
            return when (fieldOptionsMap[EMAIL.optionName()] != null && fieldOptionsMap[EMAIL.optionName()].toString().toBoolean()) {
                true -> EmailPattern(basePattern)
                else -> basePattern
            }
        }

        /**
         * Gets validation options with number type and returns an object of the Pattern class in ralraro
         */
        private fun numberPattern(fieldOptions: List<FieldValidation>, type: String): NumberPattern {

            // Non-integer well-known types are treated as double format.
            val isNumberInt = WellKnownTypes.isIntegerType(type)

            val emptyPattern = NumberPattern(typeAlias = type, isDoubleFormat = !isNumberInt)

            if (fieldOptions.isEmpty())
                return emptyPattern

            // When options exist but none are tagged with this type, the map is empty and both
            // bounds stay unset.
            val fieldOptionsMap: Map<String, Any> = fieldOptions.filter {
                it.name == type
            }.associate {
                it.value
            }

            val withMax = { n: NumberPattern ->
                maximumValue(fieldOptionsMap)?.let { (maximum, exclusive) ->
                    n.copy(maximum = maximum, exclusiveMaximum = exclusive)
                } ?: n
            }
            val withMin = { n: NumberPattern ->
                minimumValue(fieldOptionsMap)?.let { (minimum, exclusive) ->
                    n.copy(minimum = minimum, exclusiveMinimum = exclusive)
                } ?: n
            }

            // Minimum is applied first, then maximum. With gte 1 and lt 10, the result has minimum
            // 1 inclusive and maximum 10 exclusive.
            return listOf(withMin, withMax).fold(emptyPattern) { currentPattern, next -> next(currentPattern) }
        }

        private fun booleanPattern(fieldOptions: List<FieldValidation>): BooleanPattern {
            if (fieldOptions.isEmpty())
                return BooleanPattern()

            val fieldOptionsMap: Map<String, Any> = fieldOptions.filter {
                it.name == BOOL.typeName()
            }.associate {
                it.value
            }

            // Only the const option is read; its text, or null when absent, is passed to
            // BooleanPattern.
            return BooleanPattern(fieldOptionsMap[CONST.optionName()]?.toString())
        }

        private fun minimumValue(
            fieldOptionsMap: Map<String, Any>
        ): Pair<BigDecimal, Boolean>? {

            // A gte of 1 together with a gt of 0 yields (1, false), because gte wins.
            val least = decimalValue(fieldOptionsMap, GTE.optionName())
            val greater = decimalValue(fieldOptionsMap, GT.optionName())

            // gte takes precedence over gt. A strict gt stays an exclusive minimum, so a double
            // with gt 0 admits 0.5 while an integer with gt 5 starts at 6.
            return least?.let { it to false } ?: greater?.let { it to true }
        }

        private fun maximumValue(
            fieldOptionsMap: Map<String, Any>
        ): Pair<BigDecimal, Boolean>? {

            val most = decimalValue(fieldOptionsMap, LTE.optionName())
            val less = decimalValue(fieldOptionsMap, LT.optionName())

            // lte takes precedence over lt. A strict lt stays an exclusive maximum.
            return most?.let { it to false } ?: less?.let { it to true }
        }

        private fun intValue(fieldOptionsMap: Map<String, Any>, key: String): Int? {
            // Throws NumberFormatException for values such as "2.5".
            return fieldOptionsMap[key]?.toString()?.toInt()
        }

        private fun decimalValue(fieldOptionsMap: Map<String, Any>, key: String): BigDecimal? {
            // Bounds of float and double fields may be fractional, such as "2.5".
            return fieldOptionsMap[key]?.toString()?.toBigDecimal()
        }

        private fun stringValue(fieldOptionsMap: Map<String, Any>, key: String): String? {
            return fieldOptionsMap[key]?.toString()
        }

        private fun enumPattern(enums: List<EnumType>, type: String): EnumPattern {
            // patternForType calls this only after hasEnumType succeeds, so first finds a match
            // there.
            val enum: EnumType = enums.first { it.name == type }

            // The allowed values are the enum's constant names, taken from the keys of its
            // constants map.
            return EnumPattern(
                enum.constants.keys.map { key -> StringValue(key) },
                typeAlias = enum.name
            )
        }

        private fun hasEnumType(enums: List<EnumType>, type: String): Boolean {
            return enums.any { it.name == type }
        }

        private fun deferredPattern(messages: List<ProtoMessage>, type: String): Pattern {
            // Guarded by hasMessageType in patternForType. The short name is used, so a reference
            // resolves to whichever message toResolver stored under "(Name)".
            val field: ProtoMessage = messages.first { it.matches(type) }
            return DeferredPattern("(${field.name})")
        }

        private fun hasMessageType(messages: List<ProtoMessage>, type: String): Boolean {
            return messages.any { it.matches(type) }
        }
    }
}
