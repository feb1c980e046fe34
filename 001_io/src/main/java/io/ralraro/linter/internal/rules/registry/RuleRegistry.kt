/*
 * Builds the fixed catalogue of lint rules, grouped by OpenAPI spec version, and answers lookups
 * against it. Each rule group is a lazily built list of rule instances, created once for the life
 * of the singleton. The per-version lists join a common group with version-specific groups, and a
 * flat id index is built from those per-version lists. Callers get the ordered rules for one
 * version through rulesFor, or a single rule by id through findRule. No setup call is needed,
 * because the first read of any lookup starts the lazy chain. The same instances are reused across
 * versions and across calls, so any state a rule keeps is shared by every lint run that uses it.
 */
package io.ralraro.linter.internal.rules.registry

import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.rules.AcceptResponseContentTypeRule
import io.ralraro.linter.internal.rules.AdditionalPropertiesFalseRule
import io.ralraro.linter.internal.rules.AllOfContradictoryConstraintsRule
import io.ralraro.linter.internal.rules.AmbiguousPathsRule
import io.ralraro.linter.internal.rules.ApiInfoTitleDescriptionRule
import io.ralraro.linter.internal.rules.ApiKeyQueryRule
import io.ralraro.linter.internal.rules.ApiTitleRule
import io.ralraro.linter.internal.rules.ArrayMaxItemsRule
import io.ralraro.linter.internal.rules.ArrayParameterSerializationRule
import io.ralraro.linter.internal.rules.BooleanParameterPrefixesRule
import io.ralraro.linter.internal.rules.ComponentNameUniqueRule
import io.ralraro.linter.internal.rules.ComponentsMapNameRule
import io.ralraro.linter.internal.rules.CommonDateFieldsSemanticsRule
import io.ralraro.linter.internal.rules.ContactInformationRule
import io.ralraro.linter.internal.rules.ContentLanguageResponseRule
import io.ralraro.linter.internal.rules.ContentTypeResponseRule
import io.ralraro.linter.internal.rules.CredentialsInPathRule
import io.ralraro.linter.internal.rules.Define429ResponseRule
import io.ralraro.linter.internal.rules.Define500ResponseRule
import io.ralraro.linter.internal.rules.DefineUnauthorizedResponseRule
import io.ralraro.linter.internal.rules.DefineValidationErrorResponseRule
import io.ralraro.linter.internal.rules.DiscriminatorDefaultMappingRule
import io.ralraro.linter.internal.rules.DuplicateOneofDiscriminatorRule
import io.ralraro.linter.internal.rules.DuplicatedTagNamesRule
import io.ralraro.linter.internal.rules.EnumNoMatchingValuesRule
import io.ralraro.linter.internal.rules.EnumNullabilityCoercionRule
import io.ralraro.linter.internal.rules.EnumValueSchemaMismatchRule
import io.ralraro.linter.internal.rules.ErrorJsonResponseRule
import io.ralraro.linter.internal.rules.ErrorResponseMediaTypeRule
import io.ralraro.linter.internal.rules.ErrorSchemaCodeRule
import io.ralraro.linter.internal.rules.ErrorSchemaMessageRule
import io.ralraro.linter.internal.rules.ExampleValuesRule
import io.ralraro.linter.internal.rules.GetRequestBodyDisallowedRule
import io.ralraro.linter.internal.rules.RequestIdParameterRule
import io.ralraro.linter.internal.rules.HeaderRequiredForContentTypeResponseRule
import io.ralraro.linter.internal.rules.HealthEndpointMediaTypeRule
import io.ralraro.linter.internal.rules.HealthEndpointRule
import io.ralraro.linter.internal.rules.HealthInfoChecksRequiredRule
import io.ralraro.linter.internal.rules.HealthInfoChecksRule
import io.ralraro.linter.internal.rules.HealthInfoSchemaStatusInRequiredRule
import io.ralraro.linter.internal.rules.HealthStatusRequiredRule
import io.ralraro.linter.internal.rules.HealthStatusRule
import io.ralraro.linter.internal.rules.HostsHttpsOnlyRule
import io.ralraro.linter.internal.rules.HttpVerbsOrderRule
import io.ralraro.linter.internal.rules.IdFormatRule
import io.ralraro.linter.internal.rules.ImpossibleObjectCardinalityRule
import io.ralraro.linter.internal.rules.InfoContactRule
import io.ralraro.linter.internal.rules.InfoLicenseRule
import io.ralraro.linter.internal.rules.InfoLicenseStrictRule
import io.ralraro.linter.internal.rules.IntegerBoundsRequiredRule
import io.ralraro.linter.internal.rules.IntegerFormatRule
import io.ralraro.linter.internal.rules.IntegerMaximumRule
import io.ralraro.linter.internal.rules.IntegerMinimumRule
import io.ralraro.linter.internal.rules.InvalidAdditionalPropertiesRule
import io.ralraro.linter.internal.rules.InvalidMaxLengthRule
import io.ralraro.linter.internal.rules.InvalidMinLengthRule
import io.ralraro.linter.internal.rules.InvalidNumericBoundsRule
import io.ralraro.linter.internal.rules.InvalidOperationStatusRule
import io.ralraro.linter.internal.rules.InvalidParameterShapeRule
import io.ralraro.linter.internal.rules.InvalidRegexFormatRule
import io.ralraro.linter.internal.rules.JsonPropertyNamesRule
import io.ralraro.linter.internal.rules.JwtRfc8725DeclaredRule
import io.ralraro.linter.internal.rules.LengthExceedsLimitRule
import io.ralraro.linter.internal.rules.MissingSchemaFallbackRule
import io.ralraro.linter.internal.rules.NoContentType204Rule
import io.ralraro.linter.internal.rules.NoDuplicateEnumValuesRule
import io.ralraro.linter.internal.rules.NoEmptyServersRule
import io.ralraro.linter.internal.rules.NoEnumTypeMismatchRule
import io.ralraro.linter.internal.rules.NoEvalInMarkdownRule
import io.ralraro.linter.internal.rules.NoExampleValueAndExternalValueRule
import io.ralraro.linter.internal.rules.NoHttpBasicRule
import io.ralraro.linter.internal.rules.NoHttpVerbsInPaths
import io.ralraro.linter.internal.rules.NoIdenticalPaths
import io.ralraro.linter.internal.rules.NoInsecureHttpAuthSchemesRule
import io.ralraro.linter.internal.rules.NoInvalidEncodingCombinationsRule
import io.ralraro.linter.internal.rules.NoInvalidMediaTypeExamples
import io.ralraro.linter.internal.rules.NoInvalidParameterExamples
import io.ralraro.linter.internal.rules.NoInvalidSchemaExamplesRule
import io.ralraro.linter.internal.rules.NoInvalidTagParentsRule
import io.ralraro.linter.internal.rules.NoLinkLocation201Rule
import io.ralraro.linter.internal.rules.NoMixedNumberRangeConstraintsRule
import io.ralraro.linter.internal.rules.NoNumericIdsRule
import io.ralraro.linter.internal.rules.NoPathTrailingSlashRule
import io.ralraro.linter.internal.rules.NoRequiredSchemaPropertiesUndefinedRule
import io.ralraro.linter.internal.rules.NoScriptTagsInMarkdownRule
import io.ralraro.linter.internal.rules.NullableTypeSiblingRule
import io.ralraro.linter.internal.rules.Oas30EnumNullCoercionRule
import io.ralraro.linter.internal.rules.OAuthAuthorizationUrlHttpsRule
import io.ralraro.linter.internal.rules.OAuthTokenUrlHttpsRule
import io.ralraro.linter.internal.rules.OpenApiStructureRule
import io.ralraro.linter.internal.rules.OpenIdConnectUrlHttpsOnlyRule
import io.ralraro.linter.internal.rules.Operation2xxResponseRule
import io.ralraro.linter.internal.rules.Operation4xxProblemDetailsRule
import io.ralraro.linter.internal.rules.Operation4xxResponseRule
import io.ralraro.linter.internal.rules.OperationDescriptionRule
import io.ralraro.linter.internal.rules.OperationIdRequiredRule
import io.ralraro.linter.internal.rules.OperationIdUniqueRule
import io.ralraro.linter.internal.rules.OperationIdUrlSafeRule
import io.ralraro.linter.internal.rules.NoEmptySecurityRule
import io.ralraro.linter.internal.rules.OperationSingularTagRule
import io.ralraro.linter.internal.rules.OperationSummaryRule
import io.ralraro.linter.internal.rules.OperationTagDefinedRule
import io.ralraro.linter.internal.rules.PageDefaultValueDefinedRule
import io.ralraro.linter.internal.rules.PageOptionalRule
import io.ralraro.linter.internal.rules.PagePositiveIntRule
import io.ralraro.linter.internal.rules.PageSizeDefaultRule
import io.ralraro.linter.internal.rules.PageSizeOptionalRule
import io.ralraro.linter.internal.rules.PageSizePositiveIntRule
import io.ralraro.linter.internal.rules.ParameterDescriptionRule
import io.ralraro.linter.internal.rules.ParameterUniqueRule
import io.ralraro.linter.internal.rules.PathDeclarationRule
import io.ralraro.linter.internal.rules.ContentTypeHeaderDeclaredRule
import io.ralraro.linter.internal.rules.PathKebabCaseRule
import io.ralraro.linter.internal.rules.PathNoDuplicateSlashRule
import io.ralraro.linter.internal.rules.PathNoQueryInPathRule
import io.ralraro.linter.internal.rules.PathParamSnakeCaseRule
import io.ralraro.linter.internal.rules.PathParametersDefinedRule
import io.ralraro.linter.internal.rules.PathPercentEncodingRule
import io.ralraro.linter.internal.rules.PathSegmentPluralRule
import io.ralraro.linter.internal.rules.PatternLengthIncompatibleRule
import io.ralraro.linter.internal.rules.QueryParamCollisionRule
import io.ralraro.linter.internal.rules.QueryParameterCamelCaseRule
import io.ralraro.linter.internal.rules.QueryPercentEncodedRule
import io.ralraro.linter.internal.rules.QueryStringParametersRule
import io.ralraro.linter.internal.rules.RateLimitHeadersRule
import io.ralraro.linter.internal.rules.Redirect3xxLocationRule
import io.ralraro.linter.internal.rules.RefHasSiblingsRule
import io.ralraro.linter.internal.rules.RequestBodyDefinedRule
import io.ralraro.linter.internal.rules.RequestBodyRequiredRule
import io.ralraro.linter.internal.rules.RequestIdUuidRule
import io.ralraro.linter.internal.rules.RequestMimeTypeRule
import io.ralraro.linter.internal.rules.RequiredQueryObjectConflictRule
import io.ralraro.linter.internal.rules.RequiredStringPropertyMissingMinLengthRule
import io.ralraro.linter.internal.rules.RequireOauthScopesRule
import io.ralraro.linter.internal.rules.ResponseBodyNotAllowedRule
import io.ralraro.linter.internal.rules.ResponseCodeInRangeRule
import io.ralraro.linter.internal.rules.ResponseContainsHeaderRule
import io.ralraro.linter.internal.rules.ResponseContainsPropertyRule
import io.ralraro.linter.internal.rules.ResponseMimeTypeRule
import io.ralraro.linter.internal.rules.ContentTypeOverridesMediaTypeRule
import io.ralraro.linter.internal.rules.RetryAfter429Rule
import io.ralraro.linter.internal.rules.RootFieldsRule
import io.ralraro.linter.internal.rules.SchemaCamelCaseRule
import io.ralraro.linter.internal.rules.SchemaCodeTypeStringRule
import io.ralraro.linter.internal.rules.SchemaMessageTypeStringRule
import io.ralraro.linter.internal.rules.SchemaTypeMismatchRule
import io.ralraro.linter.internal.rules.SchemaUnclearRule
import io.ralraro.linter.internal.rules.ScalarExampleRule
import io.ralraro.linter.internal.rules.SecurityDefinedRule
import io.ralraro.linter.internal.rules.SecurityPropertyRedefinedRule
import io.ralraro.linter.internal.rules.SecuritySchemeMissingRule
import io.ralraro.linter.internal.rules.SecuritySchemeNoOutdatedAuthRule
import io.ralraro.linter.internal.rules.SecuritySchemeOAuth2Rule
import io.ralraro.linter.internal.rules.ServerExampleDomainRule
import io.ralraro.linter.internal.rules.ServerTrailingSlashRule
import io.ralraro.linter.internal.rules.ServerVariableEmptyEnumRule
import io.ralraro.linter.internal.rules.StrictRefsRule
import io.ralraro.linter.internal.rules.StringMaxLengthOrEnumRule
import io.ralraro.linter.internal.rules.StringParameterLengthRule
import io.ralraro.linter.internal.rules.StringParameterPatternRequiredRule
import io.ralraro.linter.internal.rules.StringSchemaFormatRequiredRule
import io.ralraro.linter.internal.rules.TagDescriptionRule
import io.ralraro.linter.internal.rules.TagsAlphabeticalRule
import io.ralraro.linter.internal.rules.UiNameDuplicatesRule
import io.ralraro.linter.internal.rules.UnconstrainedAdditionalPropertiesRule
import io.ralraro.linter.internal.rules.UndefinedServerVariableRule
import io.ralraro.linter.internal.rules.UnresolvedRefsRule
import io.ralraro.linter.internal.rules.UnusedComponentsRule
import io.ralraro.linter.internal.rules.UriNamesRule
import io.ralraro.linter.internal.rules.ProtectSafeOperationsRule
import io.ralraro.linter.internal.rules.ProtectUnsafeOperationsRule
import io.ralraro.linter.internal.rules.NumberFormatDefinedRule

/**
 * Singleton with no mutable state of its own. Every property is a lazy delegate, and with Kotlin's
 * default synchronized mode each one is computed once, even when several threads reach it at the
 * same time.
 */
internal object RuleRegistry {

    /**
     * Reading this map builds commonRules and every version group, not only the one asked for,
     * because buildRulesByFormat composes the lists for all versions in one pass.
     */
    private val rulesByFormat: Map<OpenApiSpecVersion, List<LintRule>> by lazy {
        buildRulesByFormat()
    }
    /**
     * Public and part of every version's list. The same instances appear in each composed list, so
     * the 74 rules here are created only once, however many versions are linted.
     */
    val commonRules: List<LintRule> by lazy {
        buildCommonRules()
    }
    /**
     * Read only by the OAS2 branch of buildRulesByFormat. Its three rule classes are constructed
     * again inside oas3Rules, so OAS2 and the OAS3 versions hold separate instances of them.
     */
    private val oas2Rules: List<LintRule> by lazy {
        buildOas2Rules()
    }
    /**
     * Shared by all three OAS3 versions. In each composed list it comes after commonRules and
     * before the minor-version groups.
     */
    private val oas3Rules: List<LintRule> by lazy {
        buildOas3Rules()
    }
    /**
     * Used for OAS3_0 only; it is not carried forward into the 3.1 or 3.2 lists.
     */
    private val oas30Rules: List<LintRule> by lazy {
        buildOas30Rules()
    }
    /**
     * Reused by both OAS3_1 and OAS3_2, so 3.2 gets every 3.1 addition.
     */
    private val oas31Rules: List<LintRule> by lazy {
        buildOas31Rules()
    }
    /**
     * Extra rules for OAS3_2 only, placed after the 3.1 group.
     */
    private val oas32Rules: List<LintRule> by lazy {
        buildOas32Rules()
    }
    /**
     * Id index built from rulesByFormat, so its first use also builds every per-version list and
     * every rule group.
     */
    private val rulesByKey: Map<String, LintRule> by lazy {
        buildRulesByKey()
    }

    /**
     * Returns the composed list in registration order: common rules first, then the OAS3 group
     * where it applies, then the minor-version groups. The same list object is returned on every
     * call for a given version. orEmpty turns a version with no map entry into an empty list
     * rather than null.
     */
    fun rulesFor(version: OpenApiSpecVersion): List<LintRule> {
        return rulesByFormat[version].orEmpty()
    }

    /**
     * Searches the rules of all versions together, so a rule that does not run for a given version
     * is still found by its id. An unknown id returns null rather than throwing.
     */
    fun findRule(ruleId: String): LintRule? {
        return rulesByKey[ruleId]
    }

    /**
     * Key set of the id index, which is the union of ids across all versions. It can hold ids that
     * rulesFor leaves out for a particular version, so use ruleKeysFor when only the applicable
     * ids are wanted.
     */
    fun getRuleKeys(): Set<String> {
        return rulesByKey.keys
    }

    /**
     * Maps each rule from rulesFor to its id in a LinkedHashSet, so the ids keep the list's order
     * and a repeated id stays once, at its first position. For OAS2 the set holds at most 77 ids:
     * 74 common plus 3.
     */
    fun ruleKeysFor(version: OpenApiSpecVersion): Set<String> {
        return rulesFor(version).mapTo(LinkedHashSet()) { it.ruleId }
    }

    /**
     * associateWith walks OpenApiSpecVersion.entries, so every constant gets a key, and the map
     * keeps that entry order. The when has no else branch, so a new constant will not compile
     * until a composition is added here.
     */
    private fun buildRulesByFormat(): Map<OpenApiSpecVersion, List<LintRule>> {
        return OpenApiSpecVersion.entries.associateWith { version ->
            when (version) {
                // List plus builds a new list that holds the same instances, giving 74 + 3 = 77
                // rules for OAS2.
                OpenApiSpecVersion.OAS2 -> commonRules + oas2Rules
                // 74 common + 91 OAS3 + 2 OAS3_0-only = 167 rules.
                OpenApiSpecVersion.OAS3_0 -> commonRules + oas3Rules + oas30Rules
                // 74 + 91 + 1 = 166 rules; the two OAS3_0-only rules are not included for 3.1.
                OpenApiSpecVersion.OAS3_1 -> commonRules + oas3Rules + oas31Rules
                // Joins the 3.1 group before the 3.2 group: 74 + 91 + 1 + 4 = 170 rules. A rule
                // added to oas31Rules therefore also runs for 3.2.
                OpenApiSpecVersion.OAS3_2 -> commonRules + oas3Rules + oas31Rules + oas32Rules
            }
        }
    }

    /**
     * Rules listed here go into every version's list, OAS2 included, and their order here sets the
     * order at the start of each list that rulesFor returns. A rule that only fits OAS3 documents
     * needs to go into buildOas3Rules instead, or it will also be applied to OAS2.
     */
    private fun buildCommonRules(): List<LintRule> {
        return listOf(
            OpenApiStructureRule(),
            ApiInfoTitleDescriptionRule(),
            ApiTitleRule(),
            AdditionalPropertiesFalseRule(),
            ContactInformationRule(),
            NoLinkLocation201Rule(),
            CommonDateFieldsSemanticsRule(),
            RootFieldsRule(),
            InfoContactRule(),
            IdFormatRule(),
            InfoLicenseRule(),
            InfoLicenseStrictRule(),
            IntegerFormatRule(),
            IntegerMaximumRule(),
            IntegerMinimumRule(),
            AmbiguousPathsRule(),
            ApiKeyQueryRule(),
            CredentialsInPathRule(),
            DuplicatedTagNamesRule(),
            NoEnumTypeMismatchRule(),
            NoHttpVerbsInPaths(),
            NoIdenticalPaths(),
            NoInvalidParameterExamples(),
            NoInvalidSchemaExamplesRule(),
            NoPathTrailingSlashRule(),
            NoRequiredSchemaPropertiesUndefinedRule(),
            SchemaTypeMismatchRule(),
            UnresolvedRefsRule(),
            Operation2xxResponseRule(),
            Operation4xxResponseRule(),
            OperationDescriptionRule(),
            OperationIdRequiredRule(),
            OperationIdUniqueRule(),
            OperationIdUrlSafeRule(),
            ParameterUniqueRule(),
            OperationSingularTagRule(),
            OperationSummaryRule(),
            OperationTagDefinedRule(),
            PageDefaultValueDefinedRule(),
            PageOptionalRule(),
            PagePositiveIntRule(),
            PageSizeDefaultRule(),
            PageSizeOptionalRule(),
            PageSizePositiveIntRule(),
            ParameterDescriptionRule(),
            StringParameterLengthRule(),
            PathDeclarationRule(),
            HttpVerbsOrderRule(),
            PathNoDuplicateSlashRule(),
            PathNoQueryInPathRule(),
            PathParamSnakeCaseRule(),
            PathParametersDefinedRule(),
            PathPercentEncodingRule(),
            PathSegmentPluralRule(),
            PathKebabCaseRule(),
            QueryPercentEncodedRule(),
            QueryParameterCamelCaseRule(),
            RequiredStringPropertyMissingMinLengthRule(),
            ResponseContainsHeaderRule(),
            SchemaCamelCaseRule(),
            ScalarExampleRule(),
            SecurityDefinedRule(),
            SecuritySchemeNoOutdatedAuthRule(),
            SecuritySchemeOAuth2Rule(),
            StrictRefsRule(),
            StringParameterPatternRequiredRule(),
            StringSchemaFormatRequiredRule(),
            TagDescriptionRule(),
            TagsAlphabeticalRule(),
            UriNamesRule(),
            UiNameDuplicatesRule(),
            RequestIdParameterRule(),
            RequestIdUuidRule(),
            JsonPropertyNamesRule(),
        )
    }

    /**
     * Constructs new instances on each call, but the lazy oas2Rules property calls it only once.
     * The same three classes are also constructed in buildOas3Rules.
     */
    private fun buildOas2Rules(): List<LintRule> {
        return listOf(
            RequestMimeTypeRule(),
            ResponseContainsPropertyRule(),
            ResponseMimeTypeRule(),
        )
    }

    /**
     * The largest group, shared by OAS3_0, OAS3_1 and OAS3_2. RequestMimeTypeRule,
     * ResponseContainsPropertyRule and ResponseMimeTypeRule appear here and in buildOas2Rules as
     * separate instances. If a pair shares a ruleId, buildRulesByKey keeps only one of the two.
     */
    private fun buildOas3Rules(): List<LintRule> {
        return listOf(
            ArrayParameterSerializationRule(),
            BooleanParameterPrefixesRule(),
            ComponentNameUniqueRule(),
            ErrorResponseMediaTypeRule(),
            ErrorSchemaCodeRule(),
            ErrorSchemaMessageRule(),
            HeaderRequiredForContentTypeResponseRule(),
            HealthEndpointMediaTypeRule(),
            HealthEndpointRule(),
            HealthInfoSchemaStatusInRequiredRule(),
            HealthInfoChecksRequiredRule(),
            HealthInfoChecksRule(),
            HealthStatusRequiredRule(),
            HealthStatusRule(),
            HostsHttpsOnlyRule(),
            ContentLanguageResponseRule(),
            ContentTypeResponseRule(),
            NoEmptyServersRule(),
            ContentTypeHeaderDeclaredRule(),
            NoExampleValueAndExternalValueRule(),
            NoContentType204Rule(),
            NoInvalidMediaTypeExamples(),
            ServerExampleDomainRule(),
            ServerTrailingSlashRule(),
            ServerVariableEmptyEnumRule(),
            UndefinedServerVariableRule(),
            UnusedComponentsRule(),
            ErrorJsonResponseRule(),
            NumberFormatDefinedRule(),
            Operation4xxProblemDetailsRule(),
            Redirect3xxLocationRule(),
            RequestBodyDefinedRule(),
            RequestBodyRequiredRule(),
            RequestMimeTypeRule(),
            ResponseCodeInRangeRule(),
            ResponseContainsPropertyRule(),
            ResponseMimeTypeRule(),
            SchemaCodeTypeStringRule(),
            SchemaMessageTypeStringRule(),
            ComponentsMapNameRule(),
            ExampleValuesRule(),
            AllOfContradictoryConstraintsRule(),
            AcceptResponseContentTypeRule(),
            ContentTypeOverridesMediaTypeRule(),
            NoEmptySecurityRule(),
            DuplicateOneofDiscriminatorRule(),
            EnumNoMatchingValuesRule(),
            EnumNullabilityCoercionRule(),
            EnumValueSchemaMismatchRule(),
            NoDuplicateEnumValuesRule(),
            ArrayMaxItemsRule(),
            DefineUnauthorizedResponseRule(),
            Define429ResponseRule(),
            Define500ResponseRule(),
            DefineValidationErrorResponseRule(),
            GetRequestBodyDisallowedRule(),
            IntegerBoundsRequiredRule(),
            ImpossibleObjectCardinalityRule(),
            InvalidAdditionalPropertiesRule(),
            InvalidMaxLengthRule(),
            InvalidMinLengthRule(),
            InvalidNumericBoundsRule(),
            InvalidOperationStatusRule(),
            InvalidParameterShapeRule(),
            InvalidRegexFormatRule(),
            JwtRfc8725DeclaredRule(),
            LengthExceedsLimitRule(),
            MissingSchemaFallbackRule(),
            NoEvalInMarkdownRule(),
            NoHttpBasicRule(),
            NoInsecureHttpAuthSchemesRule(),
            NoNumericIdsRule(),
            NoScriptTagsInMarkdownRule(),
            UnconstrainedAdditionalPropertiesRule(),
            OAuthAuthorizationUrlHttpsRule(),
            OAuthTokenUrlHttpsRule(),
            OpenIdConnectUrlHttpsOnlyRule(),
            PatternLengthIncompatibleRule(),
            ProtectSafeOperationsRule(),
            ProtectUnsafeOperationsRule(),
            QueryParamCollisionRule(),
            RateLimitHeadersRule(),
            RefHasSiblingsRule(),
            RequireOauthScopesRule(),
            ResponseBodyNotAllowedRule(),
            RetryAfter429Rule(),
            RequiredQueryObjectConflictRule(),
            SchemaUnclearRule(),
            SecurityPropertyRedefinedRule(),
            SecuritySchemeMissingRule(),
            StringMaxLengthOrEnumRule(),
        )
    }

    /**
     * Composed into OAS3_0 only, at the end of its list after the OAS3 group.
     */
    private fun buildOas30Rules(): List<LintRule> {
        return listOf(
            NullableTypeSiblingRule(),
            Oas30EnumNullCoercionRule(),
        )
    }

    /**
     * Composed into both OAS3_1 and OAS3_2. For 3.2 it comes before the 3.2-only rules.
     */
    private fun buildOas31Rules(): List<LintRule> {
        return listOf(
            NoMixedNumberRangeConstraintsRule(),
        )
    }

    /**
     * Placed last for OAS3_2, so these rules come after every other group in that version's list.
     */
    private fun buildOas32Rules(): List<LintRule> {
        return listOf(
            DiscriminatorDefaultMappingRule(),
            NoInvalidEncodingCombinationsRule(),
            NoInvalidTagParentsRule(),
            QueryStringParametersRule(),
        )
    }

    /**
     * Flattens the per-version lists in map order, so shared instances such as the common rules
     * are seen once per version. associateBy keeps the last rule seen for each id. When the same
     * instance repeats, this changes nothing. When two different instances share an id, the one
     * from the later version in OpenApiSpecVersion.entries order wins, and the other can no longer
     * be reached through findRule.
     */
    private fun buildRulesByKey(): Map<String, LintRule> {
        return rulesByFormat.values.flatten().associateBy { it.ruleId }
    }
}
