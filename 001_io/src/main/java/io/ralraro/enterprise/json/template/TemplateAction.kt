/*
 * Tells the tree walk to keep a string node or substitute another node.
 */
package io.ralraro.enterprise.json.template

sealed interface TemplateAction<out N> {
    data object Keep : TemplateAction<Nothing>
    data class Replace<N>(val value: N) : TemplateAction<N>
}
