package com.solvevex.phonebuddy

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 待确认请求的允许按钮：发送确认结果并清除待确认状态。 */
internal class ConfirmAllowButton(
    private val request: Triple<String, String, String>,
    private val pendingConfirm: MutableState<Triple<String, String, String>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Replies for request.first from the triple captured at construction, not from
        // pendingConfirm's current value, then clears the pending request.
        TextButton(onClick = {
            BuddyBus.sendConfirm(request.first, true)
            pendingConfirm.value = null
        }) { Text("允许") }
    }
}
