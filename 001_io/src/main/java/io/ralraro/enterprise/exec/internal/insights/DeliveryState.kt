/*
 * Lists four delivery states as a plain enum without behavior.
 */
package io.ralraro.enterprise.exec.internal.insights

enum class DeliveryState {
    PENDING,
    RETRYING,
    BLOCKED,
    REJECTED,
}
