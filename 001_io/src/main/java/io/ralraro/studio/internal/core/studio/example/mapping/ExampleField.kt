/*
 * Identifies which part of an operation an example belongs to: the request body, a parameter, the
 * response body or a response header. Header names are lowercased at creation, so equality and
 * hashing ignore their case.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

sealed interface ExampleField {
    data object RequestBody : ExampleField {
        override fun toString(): String = "RequestBody"
    }

    /**
     * The private constructor, with copy kept equally private, forces every instance through
     * create, so the normalization cannot be bypassed.
     */
    @ConsistentCopyVisibility
    data class Parameter private constructor(val location: ParameterLocation, val name: String) : ExampleField {
        override fun toString(): String = "Parameter(location=$location, name=$name)"

        companion object Factory {
            fun create(location: ParameterLocation, name: String): Parameter {
                // Only header locations are lowercased, so create(HEADER, "X-Id") and
                // create(HEADER, "x-id") are equal, while other locations keep the name's case.
                val normalizedName = if (location == ParameterLocation.HEADER) name.lowercase() else name
                return Parameter(location, normalizedName)
            }
        }
    }

    data object ResponseBody : ExampleField {
        override fun toString(): String = "ResponseBody"
    }

    @ConsistentCopyVisibility
    data class ResponseHeader private constructor(val name: String) : ExampleField {
        override fun toString(): String = "ResponseHeader(name=$name)"

        companion object Factory {
            /**
             * Every response header name is lowercased, unlike parameters.
             */
            fun create(name: String): ResponseHeader = ResponseHeader(name.lowercase())
        }
    }
}
