// Stand-in for the missing shared library: io.ralraro.core.BreadCrumb (written from its callers).
package io.ralraro.core

/** A path inside a request or response, e.g. "REQUEST.BODY.items[0].id". */
data class BreadCrumb(val value: String) {
    operator fun plus(segment: String): BreadCrumb = BreadCrumb(combine(value, segment))

    operator fun plus(other: BreadCrumb): BreadCrumb = plus(other.value)

    fun removePrefix(prefix: String): String = value.removePrefix(prefix)

    override fun toString(): String = value

    companion object {
        val REQUEST = BreadCrumb("REQUEST")
        val RESPONSE = BreadCrumb("RESPONSE")
        val PARAMETERS = BreadCrumb("PARAMETERS")
        val PARAM_PATH = BreadCrumb("PATH")
        val PARAM_QUERY = BreadCrumb("QUERY")
        val HEADER = BreadCrumb("HEADER")
        val BODY = BreadCrumb("BODY")
        val PATH = BreadCrumb("PATH")
        val QUERY = BreadCrumb("QUERY")
        val SOAP_ACTION = BreadCrumb("SOAPAction")

        fun from(vararg segments: String): BreadCrumb =
            BreadCrumb(segments.fold("") { acc, segment -> combine(acc, segment) })

        /** Joins two paths with ".", except before an index segment such as "[0]". */
        fun combine(first: String, second: String): String = combineBreadCrumbs(first, second)
    }
}
