/*
 * Holds a template failure message together with the BreadCrumb path it concerns.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb

data class TemplateFailure(val message: String, val path: BreadCrumb) {
    constructor(description: String, breadCrumb: BreadCrumb, pattern: String?) : this(description, breadCrumb)
}
