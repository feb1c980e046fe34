package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

/**
 * Pairs a message with its BreadCrumb path; only this class can construct one.
 */
data class TemplateFailure private constructor(val message: String, val path: BreadCrumb) {
}
