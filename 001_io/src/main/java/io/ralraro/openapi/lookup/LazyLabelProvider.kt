/*
 * Calls the supplier on every read of label, so nothing is cached.
 */
package io.ralraro.openapi.lookup

class LazyLabelProvider(private val labelSupplier: () -> String) : LabelProvider {
    override val label: String
        get() = labelSupplier()
}
