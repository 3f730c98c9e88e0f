/*
 * On effect disposal, unbinds the service only if the bound flag is set, then clears the flag so a
 * later dispose will not unbind again.
 */
package com.sytetor.companion.ui.screens.home

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ServiceUnbindEffect(
    private val context: Context,
    private val serviceConnection: HomeScreenServiceConnection,
    private val boundState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        if (isServiceBound(boundState)) {
            context.unbindService(serviceConnection)
            setServiceBound(boundState, false)
        }
    }
}
