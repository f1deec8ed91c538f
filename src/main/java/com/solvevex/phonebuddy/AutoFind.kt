/*
 * Suspending wrapper that passes every argument unchanged, in the same order, to the lowercase
 * autoFind, so callers get a capitalized entry point with identical behaviour.
 */
package com.solvevex.phonebuddy

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun AutoFind(
    ctx: Context,
    discoveringDelegate: MutableState<Boolean>,
    findMsgDelegate: MutableState<String>,
    activity: MainActivity,
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    showSettingsDelegate: MutableState<Boolean>
) {
    // Returns only when autoFind returns, and any exception it throws reaches the caller.
    autoFind(
        ctx,
        discoveringDelegate,
        findMsgDelegate,
        activity,
        urlDelegate,
        deviceTokenDelegate,
        showSettingsDelegate
    )
}
