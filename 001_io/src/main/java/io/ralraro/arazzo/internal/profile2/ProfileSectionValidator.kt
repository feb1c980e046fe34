/*
 * Validates a profile section in a fixed order: profile names, then each binding by index, then
 * duplicate selectors across bindings, stopping at the first message. Bindings are unwrapped once
 * from their entries and reused by both later checks. The path prefixes every message, and
 * vaultAllowed decides whether selectors may carry a scheme or scopes.
 */
package io.ralraro.arazzo.internal.profile2

/** Checks a profile section and reports the first problem found as a message, or null when it is valid. */
class ProfileSectionValidator(
    private val section: ProfileSection<*>,
    private val path: String,
    private val vaultAllowed: Boolean,
) {
    private val bindings: List<ProfileBinding> = section.bindings.map { it.binding }

    fun validate(): String? = checkProfileNames() ?: bindings.withIndex().firstNotNullOfOrNull { (index, binding) ->
        bindingError(binding, index)
    } ?: checkDuplicateBindings()

    /**
     * Groups by the whole selector using data-class equality, so bindings with all-equal fields,
     * or several with no selector, count as duplicates; a null key is reported as default.
     */
    private fun checkDuplicateBindings(): String? =
        bindings.groupBy { it.selector }
            .entries
            .firstOrNull { it.value.size > 1 }
            ?.let { "Duplicate profile binding in '$path.bindings' for ${it.key?.toKey() ?: "default"}" }

    /**
     * The name none is reserved because bindingError accepts it as a use value without a matching
     * profile.
     */
    private fun checkProfileNames(): String? = when {
        "none" in section.profiles ->
            "'$path.profiles.none' is reserved for disabling a profile binding"
        section.profiles.keys.any { it.isBlank() } ->
            "Profile names in '$path.profiles' must not be blank"
        else -> null
    }

    private fun bindingError(binding: ProfileBinding, index: Int): String? {
        val label = "'$path.bindings[$index]'"
        return when {
            binding.use.isBlank() -> "Profile binding in $label must specify 'use'"
            binding.use != "none" && binding.use !in section.profiles ->
                "Profile '${binding.use}' referenced in $label does not exist in '$path.profiles'"
            else -> binding.selector?.let { selector -> selectorError(selector, label) }
        }
    }

    private fun selectorError(selector: ProfileSelector, label: String): String? {
        val hasWorkflow = selector.workflow != null
        val hasStep = selector.step != null
        return when {
            selector.hasBlankSelectors() ->
                "Profile binding in $label must not contain blank selectors"
            !vaultAllowed && (selector.scheme != null || selector.scopes != null) ->
                "Vault profile binding in $label cannot select a scheme or scopes"
            selector.scopes != null && selector.scheme == null ->
                "Scope-qualified security binding in $label must also specify 'scheme'"
            // Exactly one of workflow and step is an error, except workflow with source, which
            // passes; e.g. workflow=w, source=s and no step is valid, while step alone fails.
            hasWorkflow != hasStep && !(hasWorkflow && selector.source != null) ->
                "Step profile binding in $label must specify both 'workflow' and 'step'"
            hasWorkflow && hasStep && selector.source != null ->
                "Step profile binding in $label cannot also specify 'source'"
            // Only reached without workflow or step, so source or scheme must supply the context.
            selector.source == null && !hasWorkflow && selector.scheme == null ->
                "Profile binding in $label must specify a context selector"
            else -> null
        }
    }

    private fun ProfileSelector.hasBlankSelectors(): Boolean =
        listOf(source, workflow, step, scheme).any { it?.isBlank() == true } ||
            scopes?.any { it.isBlank() } == true
}
