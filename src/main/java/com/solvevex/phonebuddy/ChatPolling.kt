/*
 * Reloads the chat title and lines through loadChat, then waits four seconds before the next
 * reload.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun ChatPolling(
    online: Boolean,
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    chatRefreshingDelegate: MutableState<Boolean>,
    activity: MainActivity,
    chatTitleDelegate: MutableState<String>,
    chatLinesDelegate: MutableState<List<ChatLine>>
) {
    // online is a value parameter, so when it is true the loop ends only on coroutine
    // cancellation, which delay honours; when false nothing runs.
    while (online) {
        loadChat(
            urlDelegate,
            deviceTokenDelegate,
            chatRefreshingDelegate,
            activity,
            chatTitleDelegate,
            chatLinesDelegate
        )
        delay(4_000)
    }
}
