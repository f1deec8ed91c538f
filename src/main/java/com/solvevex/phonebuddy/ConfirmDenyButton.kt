package com.solvevex.phonebuddy

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 待确认请求的拒绝按钮：发送确认结果并清除待确认状态。 */
internal class ConfirmDenyButton(
    private val request: Triple<String, String, String>,
    private val pendingConfirm: MutableState<Triple<String, String, String>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Same as allow with false: answers for request.first, then sets pendingConfirm to null
        // so nothing stays pending.
        TextButton(onClick = {
            BuddyBus.sendConfirm(request.first, false)
            pendingConfirm.value = null
        }) { Text("拒绝") }
    }
}
