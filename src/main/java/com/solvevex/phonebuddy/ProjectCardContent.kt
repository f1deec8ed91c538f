/*
 * Renders one project's card as a column: a header row with name, percentage and an edit button, a
 * progress bar, a status line, then optional blocker and next-step lines. The button writes this
 * project into the caller-owned editing state before setting showEditor to true, so whatever
 * reacts to showEditor already finds the project to edit.
 */
package com.solvevex.phonebuddy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 项目面板内容：名称 / 进度 / 状态 / 卡点 / 下一步。 */
@Composable
internal fun ProjectCardContent(
    project: LocalProject,
    editing: MutableState<LocalProject?>,
    showEditor: MutableState<Boolean>
) {
    // Children stack top-down and left-aligned inside 12dp padding; optional rows simply drop out
    // of the column when skipped.
    Column(modifier = Modifier.padding(12.dp),
           verticalArrangement = Arrangement.Top,
           horizontalAlignment = Alignment.Start) {
        // 行 1：项目名 + 进度百分比 + 单一"记录进展"文字按钮
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // weight(1f) gives the name all leftover width, pushing the percentage and button to
            // the row's right end.
            Text(text = project.name,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp)
            // Shows the raw value, while the bar below clamps it: a progress of 130 reads "130%"
            // but draws a full bar.
            Text(text = "${project.progress}%",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            // 主入口：文字按钮"记录进展"
            TextButton(
                onClick = { editing.value = project; showEditor.value = true }
            ) { Text("记录进展", fontSize = 13.sp) }
        }
        // 细进度条
        LinearProgressIndicator(
            progress = { (project.progress.coerceIn(0, 100) / 100f) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(4.dp))
        // A blank or whitespace-only updated drops the separator entirely: status "A" with updated
        // "B" gives "A · B", with updated "" just "A".
        val statusLine = project.status + if (project.updated.isBlank()) "" else " · ${project.updated}"
        Text(text = statusLine, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        // 卡点：空则不渲染。
        if (project.blocker.isNotBlank()) {
            // The spacer sits inside the branch so a hidden blocker leaves no empty gap.
            Spacer(Modifier.height(4.dp))
            Text("卡点：${project.blocker}",
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        // "下一步：空" 不显示
        if (project.next.isNotBlank()) {
            // Same pattern as the blocker: the gap exists only when the line is shown.
            Spacer(Modifier.height(3.dp))
            Text("下一步：${project.next}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
