/*
 * Wraps a copy-all-tracks request for one detected user as a no-argument callback; each call
 * launches copyAllTracks in the given scope and returns at once.
 */
package com.sytetor.companion.ui.screens.scan

import android.content.Context
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CopyTracksAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val functions: FirebaseFunctions,
    private val user: DetectedUser
) : () -> Unit { override fun invoke() { scope.launch { copyAllTracks(context, functions, user) } } }
