/*
 * Maps proto type names to two flags: integer for whole-number scalars and wrappers, and message
 * for google.protobuf types. Each companion lookup scans every entry for an exact, case-sensitive
 * name.
 */
package io.ralraro.grpc.proto.constants

/**
 * Proto scalar types and the google.protobuf messages that stand for a single value.
 */
enum class WellKnownTypes(private val type: String, val integer: Boolean = false, val message: Boolean = false) {
    /**
     * DOUBLE and FLOAT set neither flag, so isIntegerType rejects them.
     */
    DOUBLE("double"),
    FLOAT("float"),
    INT32("int32", integer = true),
    INT64("int64", integer = true),
    UINT32("uint32", integer = true),
    UINT64("uint64", integer = true),
    SINT32("sint32", integer = true),
    SINT64("sint64", integer = true),
    FIXED32("fixed32", integer = true),
    FIXED64("fixed64", integer = true),
    SFIXED32("sfixed32", integer = true),
    SFIXED64("sfixed64", integer = true),
    BOOL("bool"),
    STRING("string"),
    /**
     * Timestamp is a message but not an integer, so it counts as well known without being numeric.
     */
    GOOGLE_TIMESTAMP("google.protobuf.Timestamp", message = true),
    GOOGLE_DOUBLE_VALUE("google.protobuf.DoubleValue", message = true),
    GOOGLE_FLOAT_VALUE("google.protobuf.FloatValue", message = true),
    /**
     * Integer wrappers set both flags, so "google.protobuf.Int32Value" passes isIntegerType as
     * well as isWellKnownType.
     */
    GOOGLE_INT32_VALUE("google.protobuf.Int32Value", integer = true, message = true),
    GOOGLE_INT64_VALUE("google.protobuf.Int64Value", integer = true, message = true),
    GOOGLE_UINT32_VALUE("google.protobuf.UInt32Value", integer = true, message = true),
    GOOGLE_UINT64_VALUE("google.protobuf.UInt64Value", integer = true, message = true);

    fun typeName(): String = type

    companion object {
        /**
         * This matches scalars and wrappers alike, and "String" is not well known.
         */
        fun isWellKnown(type: String): Boolean = entries.any { it.type == type }

        /**
         * The same entry must match and be an integer: "int64" gives true, "double" false.
         */
        fun isIntegerType(type: String): Boolean = entries.any { it.type == type && it.integer }

        /**
         * True for the google.protobuf messages that are read as one value instead of an object of fields.
         */
        fun isWellKnownType(messageName: String): Boolean = entries.any { it.message && it.type == messageName }
    }
}
