/*
 * Bundles one user's profile fields, each defaulted so an instance builds with no arguments.
 */
package com.sytetor.companion.ui.screens.usercarrylist

data class UserInfo(
    val userId: String = "",
    val username: String = "",
    val shopName: String? = null,
    val profileImageURL: String? = null,
    val heroURL: String? = null,
    val isChannel: Boolean = false
)
