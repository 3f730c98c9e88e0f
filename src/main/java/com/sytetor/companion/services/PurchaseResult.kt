/*
 * Models a purchase outcome as exactly one of three cases: success, insufficient funds, or an
 * error message.
 */
package com.sytetor.companion.services

// MARK: - PurchaseResult

sealed class PurchaseResult {
    data class Success(val trackId: String, val transactionId: String = "") : PurchaseResult()
    /**
     * Carries both amounts so callers can report the shortfall.
     */
    data class InsufficientFunds(val required: Double, val available: Double) : PurchaseResult()
    data class Error(val message: String) : PurchaseResult()
}
