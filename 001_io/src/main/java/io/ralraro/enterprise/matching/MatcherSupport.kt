/*
 * Shared helpers for matcher arguments and messages. They check that a number argument is a
 * non-negative Int and name a value's kind with an English article.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toBigDecimal

object MatcherSupport {
fun nonNegativeInteger(name: String, value: Value, breadcrumb: BreadCrumb): ReturnValue<Int> = value.let {
    when (it) {
        is NumberValue -> {
            val decimal = it.number.toBigDecimal()
            when {
                // Stripping trailing zeros lets 3.0 pass as 3, while 2.5 and -1 fail as
                // non-integers. A whole number beyond Int, such as 3000000000, makes intValueExact
                // throw and gets the range message.
                decimal.stripTrailingZeros().scale() <= 0 && decimal.signum() >= 0 -> runCatching {
                    decimal.intValueExact()
                }.map(::HasValue).getOrElse {
                    HasFailure("The matcher expected '$name' to fit within the integer range, but got ${value.displayableValue()}.", breadcrumb)
                }
                else -> HasFailure("The matcher expected '$name' to be a non-negative integer, but got ${it.displayableValue()}.", breadcrumb)
            }
        }
        else -> HasFailure("The matcher expected '$name' to be a non-negative integer, but got ${it.displayableValue()}.", breadcrumb)
    }


}

fun describe(value: Value): String = describeWithArticle(value)

fun describeWithArticle(value: Value): String {
    // JSON containers get fixed names. Other types lose a leading "json ", so a type displayed as
    // "json string" reads "a string".
    val raw = when (value) {
        is JSONObjectValue -> "object"
        is JSONArrayValue -> "array"
        else -> value.displayableType().removePrefix("json ")
    }

    val vowels = setOf('a', 'e', 'i', 'o', 'u')
    // Only the first letter is checked, so "object" and "array" get "an", and an empty name gets
    // "a".
    val article = if (raw.firstOrNull()?.lowercaseChar() in vowels) "an" else "a"

    return "$article $raw"
}
}
