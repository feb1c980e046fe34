// Stand-in for the missing shared library: io.ralraro.reporter.model.SpecType (written from its callers).
package io.ralraro.reporter.model

import com.fasterxml.jackson.annotation.JsonValue

/** The kind of specification a report entry comes from. */
enum class SpecType(@get:JsonValue val value: String) {
    OPENAPI("OPENAPI"),
    ASYNCAPI("ASYNCAPI"),
    GRAPHQL("GRAPHQL"),
    PROTOBUF("PROTOBUF"),
    SOAP("SOAP"),
    ARAZZO("ARAZZO")
}
