/*
 * Enumerates the four states a transaction can be in.
 */
package com.sytetor.companion.data.models

enum class TransactionStatus {
    PENDING,
    COMPLETED,
    FAILED,
    REFUNDED
}
