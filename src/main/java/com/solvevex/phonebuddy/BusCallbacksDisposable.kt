/*
 * Holds the five BuddyBus callbacks behind a Compose effect and unregisters each kind (log,
 * status, state, result, confirm) on dispose, so none outlives its composition.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.DisposableEffectResult

class BusCallbacksDisposable(
    private val logCb: (String) -> Unit,
    private val statusCb: (String) -> Unit,
    private val stateCb: (BotState) -> Unit,
    private val resultCb: (String) -> Unit,
    private val confirmCb: (String, String, String) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        BuddyBus.offLog(logCb)
        BuddyBus.offStatus(statusCb)
        BuddyBus.offState(stateCb)
        BuddyBus.offResult(resultCb)
        BuddyBus.offConfirm(confirmCb)
    }
}
