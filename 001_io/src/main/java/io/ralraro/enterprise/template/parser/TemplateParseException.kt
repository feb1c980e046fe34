package io.ralraro.enterprise.template.parser

import io.ralraro.enterprise.template.TemplateDiagnostic

// Carries a diagnostic without capturing a stack trace or suppressed exceptions.
class TemplateParseException(
    val error: TemplateDiagnostic,
) : RuntimeException(null, null, false, false)
