/*
 * Every 1.5 seconds copies the wake service's running flag and BuddyBus voice status into Compose
 * state, writing only when a value differs.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun StatusPoll(
    wakeOnDelegate: MutableState<Boolean>,
    voiceStateDelegate: MutableState<String>
) {
    // Never exits itself; it stops when the caller's coroutine is cancelled during delay.
    while (true) {
        delay(1500)
        val running = WakeService.isRunning()
        if (running != wakeOnDelegate.value) wakeOnDelegate.value = running
        val s = BuddyBus.voiceStatus
        if (s != voiceStateDelegate.value) voiceStateDelegate.value = s
    }
}
