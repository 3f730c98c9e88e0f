/*
 * Writes a refresh result into shared Compose state, replacing the user list and the error message
 * together.
 */
package com.sytetor.companion.ui.screens.scan

import androidx.compose.runtime.MutableState

internal class ScanRefreshCallback(
    private val detectedUsers: MutableState<List<DetectedUser>>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) : (List<DetectedUser>, String?) -> Unit {
    override fun invoke(users: List<DetectedUser>, error: String?) {
        detectedUsers.value = users
        errorMessage.value = error
        // Cleared after both results are set, so loading ends whether the refresh succeeded or
        // failed.
        isLoading.value = false
    }
}
