package io.ralraro.enterprise.exec.internal.insights

internal enum class DeliveryState {
    PENDING,
    RETRYING,
    BLOCKED,
    REJECTED,
}
