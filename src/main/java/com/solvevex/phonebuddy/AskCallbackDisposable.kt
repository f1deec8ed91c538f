/*
 * Removes the ask callback from BuddyBus when the Compose effect that returns this is disposed.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.DisposableEffectResult

class AskCallbackDisposable(
    private val askCb: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        BuddyBus.offAsk(askCb)
    }
}
