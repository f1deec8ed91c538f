/*
 * Lays out an update dialog body: a current-to-latest version line, then download progress while
 * updating is true or the release notes otherwise, then any error text. When the caller writes to
 * percent or error, this content recomposes.
 */
package com.solvevex.phonebuddy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun UpdateDialogContent(
    pending: UpdateInfo,
    updating: MutableState<Boolean>,
    percent: MutableState<Int>,
    error: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The current version is read from UpdateApi on each recomposition; the latest comes from
        // the pending update info.
        Text("当前 ${UpdateApi.currentVersion()}　→　最新 ${pending.latestName}", fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        if (updating.value) {
            Text("正在下载… ${percent.value}%", fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // The lambda must return a fraction from 0 to 1, so a percent of 45 gives 0.45; the
            // float divisor avoids integer division yielding zero.
            LinearProgressIndicator(
                progress = { percent.value / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            pending.notes.forEach { line ->
                Text("· $line", fontSize = 13.sp, lineHeight = 21.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "点「立即更新」会自动下载并弹出安装界面，项目和记录都不会丢。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // A blank error string hides this block, so setting error back to empty removes it.
        if (error.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                error.value,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
    }
}
