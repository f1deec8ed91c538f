/*
 * Renders a text button that sets the shared detail-lines state to null when tapped, so readers of
 * that state recompose.
 */
package com.solvevex.phonebuddy

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TaskDetailCloseButton(detailLines: MutableState<List<ChatLine>?>) {
    TextButton(
        onClick = { detailLines.value = null },
        content = { Text("关闭") },
    )
}
