/*
 * Picks the profile name that applies for a context and an optional security scheme. resolve keeps
 * the bindings whose selector matches, then narrows them in two fixed stages: step or source
 * first, then scopes or scheme. If the survivors share one use, that name is returned; otherwise a
 * ContractException lists the tied choices. The class holds no mutable state, and path only
 * locates the error.
 */
package io.ralraro.arazzo.internal.profile2

import io.ralraro.arazzo.internal.auth.AuthSchemeUtils
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.ContractException

class ProfileBindingResolver(
    private val bindings: List<ProfileBinding>,
    private val path: String
) {
    fun resolve(context: ProfileBindingContext, scheme: OpenAPISecurityScheme? = null): String? {
        // A binding with no selector matches every context and scheme, so it acts as a default.
        val matches = bindings.filter { it.selector.matches(context, scheme) }
        // No matching binding is not an error; the caller gets null.
        if (matches.isEmpty()) return null

        // Stage order matters: a binding selecting a step beats a source-level binding even when
        // the latter selects scopes.
        val narrowed = matches.preferStepOrSource().preferScopesOrScheme()
        return narrowed.resolveUse(context, scheme)
    }

    // Bindings selecting a step win over those selecting a source, which win over the rest.
    private fun List<ProfileBinding>.preferStepOrSource(): List<ProfileBinding> =
        filter { it.selector?.step != null }
            .ifEmpty { filter { it.selector?.source != null } }
            .ifEmpty { this }

    // Bindings selecting scopes win over those selecting only a scheme, which win over the rest.
    private fun List<ProfileBinding>.preferScopesOrScheme(): List<ProfileBinding> =
        filter { it.selector?.scopes != null }
            .ifEmpty { filter { it.selector?.scheme != null } }
            .ifEmpty { this }

    private fun List<ProfileBinding>.resolveUse(context: ProfileBindingContext, scheme: OpenAPISecurityScheme?): String {
        val uses = map { it.use }.distinct()
        // Several tied bindings naming the same profile do not conflict, so duplicates are
        // collapsed before checking.
        if (uses.size == 1) return uses.single()

        // Groups the tied bindings by use, in sorted order, for example "default, X -> 'a'; Y ->
        // 'b'", where null selectors print as "default".
        val equalChoices = groupBy(ProfileBinding::use)
            .toSortedMap()
            .entries
            .joinToString(separator = "; ") { (use, bindings) ->
                val selectors = bindings.map { it.selector?.toKey() ?: "default" }
                    .sorted()
                    .joinToString(", ")
                "$selectors -> '$use'"
            }

        throw ContractException(
            "Equally preferred profile bindings in '$path.bindings' conflict for ${context.describe(scheme)}: $equalChoices",
            "$path.bindings"
        )
    }

    /**
     * Lists the context fields that are set, then the sorted distinct flattened scheme names, and
     * falls back to fixed text only when both are absent.
     */
    private fun ProfileBindingContext.describe(scheme: OpenAPISecurityScheme?): String =
        listOfNotNull(
            source?.let { "source='$it'" },
            workflow?.let { "workflow='$it'" },
            step?.let { "step='$it'" }
        ).plus(
            listOfNotNull(
                scheme?.let(AuthSchemeUtils::flattenSchemes)
                    ?.mapNotNull { it.schemeName }
                    ?.distinct()
                    ?.sorted()
                    ?.takeIf(Collection<*>::isNotEmpty)
                    ?.joinToString(prefix = "schemes=[", postfix = "]")
            )
        ).ifEmpty { listOf("no source, workflow, or step") }
            .joinToString(", ")

    private fun ProfileSelector?.matches(context: ProfileBindingContext, scheme: OpenAPISecurityScheme?): Boolean {
        val selector = this ?: return true
        if (!selector.matchesContext(context)) return false
        // A selector with scopes but no scheme can never match.
        val schemeName = selector.scheme ?: return selector.scopes == null
        // A null scheme argument fails any selector that names a scheme.
        return scheme?.let(AuthSchemeUtils::flattenSchemes)
            ?.any { effectiveScheme -> effectiveScheme.matchesScheme(schemeName, selector.scopes) }
            ?: false
    }

    private fun ProfileSelector.matchesContext(context: ProfileBindingContext): Boolean {
        // An unset selector field passes; a set one must equal the context value exactly, so
        // source "a" against a null context source fails.
        return source?.let { it == context.source } != false
            && workflow?.let { it == context.workflow } != false
            && step?.let { it == context.step } != false
    }

    private fun OpenAPISecurityScheme.matchesScheme(schemeName: String, scopes: Set<String>?): Boolean {
        if (this.schemeName != schemeName) return false
        if (scopes == null) return true

        // HTTP bearer and non-bearer schemes count as requiring no scopes, so only an empty scopes
        // set matches them.
        val requiredScopes: Set<String> = when (this) {
            is BearerSecurityScheme -> when (val authentication = authentication) {
                is BearerAuthentication.HttpBearer -> emptySet()
                is BearerAuthentication.OAuth2 -> authentication.requiredScopes.toSet()
                is BearerAuthentication.OpenIdConnect -> authentication.requiredScopes.toSet()
            }

            else -> emptySet()
        }
        // Exact set equality, not subset: selector scopes {read} do not match an OAuth2 scheme
        // requiring read and write.
        return requiredScopes == scopes
    }
}
