/*
 * Bank account details, each a plain string that defaults to empty.
 */
package com.sytetor.companion.data.models

data class BankDetails(
    val accountHolder: String = "",
    val bankName: String = "",
    val accountNumber: String = "",
    val branchCode: String = "",
    val accountType: String = ""
)
