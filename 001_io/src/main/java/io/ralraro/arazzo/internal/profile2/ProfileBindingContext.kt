/*
 * Optional step, source and workflow names that binding selectors are compared against.
 */
package io.ralraro.arazzo.internal.profile2

data class ProfileBindingContext(
    val step: String? = null,
    val source: String? = null,
    val workflow: String? = null
)
