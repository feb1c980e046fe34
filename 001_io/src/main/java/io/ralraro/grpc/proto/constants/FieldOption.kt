package io.ralraro.grpc.proto.constants

/**
 * Names of the field validation options read from a proto field, e.g. (validate.rules).string.min_len.
 */
enum class FieldOption(private val option: String) {
    REQUIRED("required"),
    CONST("const"),
    EMAIL("email"),
    GT("gt"),
    GTE("gte"),
    LT("lt"),
    LTE("lte"),
    MAX_LEN("max_len"),
    MIN_LEN("min_len"),
    PATTERN("pattern");

    fun optionName(): String = option
}
