/*
 * Draws the task tab as one stateless Compose column: a new-task button, a header that switches
 * between the all-tasks view and a single-space subview, the task list or a status line in its
 * place, and the list of spaces. All data comes in through parameters, and every tap is reported
 * through a callback. After handling onOpenSpace or onRefresh, the caller must recompose with new
 * tasks, spaces, spaceName or refreshing values before anything changes on screen.
 */
package com.solvevex.phonebuddy

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ───────────────────────────────────────────────────────────
// 「任务」页：新建任务 + 近期任务 + 空间。
// ───────────────────────────────────────────────────────────
@Composable
@Suppress("LongParameterList")
internal fun TaskListSection(
    tasks: List<TaskItem>,
    spaces: List<SpaceItem>,
    refreshing: Boolean,
    error: String,
    spaceName: String?,        // 非 null → 显示该空间下的任务（子视图）；null → 全部
    online: Boolean,
    onNewTask: () -> Unit,
    onOpenTask: (TaskItem) -> Unit,   // 打开这个任务
    onOpenSpace: (String?) -> Unit,   // 进入/退出 某个空间子视图
    onRefresh: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // ── 新建任务
        OutlinedButton(
            onClick = onNewTask, enabled = online,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(24.dp),
        ) {
            // When offline the button stays visible but disabled, and its label says why instead
            // of offering the action.
            Text(if (online) "＋　新建任务" else "连上电脑才能新建", fontSize = 15.sp)
        }

        Spacer(Modifier.height(14.dp))

        // ───── 近期任务区头部：子视图标题（空间名）+ 看全部，或「任务」+ 刷新 ─────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (spaceName != null) "空间：$spaceName" else "任务",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // In a space subview the header offers only the way back: onOpenSpace(null) returns to
            // all tasks. The refresh link appears only in the all-tasks view.
            if (spaceName != null) {
                Text(
                    "看全部",
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                    modifier = Modifier.clickable { onOpenSpace(null) }.padding(6.dp),
                )
            } else {
                // Only the label reflects refreshing. The link stays clickable, so each tap calls
                // onRefresh again.
                Text(
                    if (refreshing) "刷新中…" else "刷新",
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                    modifier = Modifier.clickable { onRefresh() }.padding(6.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))

        // ── 近期任务列表（全部，或某个空间下）
        if (!online) {
            Text("没连上电脑，看不到任务列表", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, modifier = Modifier.padding(vertical = 10.dp))
        } else if (refreshing && tasks.isEmpty()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("正在读电脑上的任务…", fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (tasks.isEmpty()) {
            // error is shown only here, when the list is empty; with any tasks present it is not
            // displayed. A blank error, for example "" or "  ", falls back to the fixed empty
            // message.
            Text(
                error.ifBlank { "这个空间下还没有任务" },
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        } else {
            Column {
                // The index only decides where dividers go: with three tasks, dividers follow rows
                // 0 and 1 but not row 2.
                tasks.forEachIndexed { i, t ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .clickable { onOpenTask(t) }               // 点一下 → 打开任务
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all width left after the dot, so the
                        // dot stays at the right edge. Title and space name are each cut to one
                        // line with an ellipsis.
                        Column(Modifier.weight(1f)) {
                            Text(t.title, fontSize = 14.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(2.dp))
                            Text(t.space, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // 在跑的任务：一个主色实心点
                        if (t.active) {
                            // The spacer is added together with the dot, so inactive rows get no
                            // trailing gap.
                            Spacer(Modifier.width(8.dp))
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary)
                            )
                        }
                    }
                    if (i != tasks.lastIndex) RowDivider()
                }
            }
        }

        // ───── 空间 —— 每个空间可进一步下钻 ─────
        if (spaces.isNotEmpty()) {
            // The spaces section depends only on spaces being non-empty, so it also shows when
            // offline and inside a subview. Its header counts entries; three spaces give "空间（3）".
            Spacer(Modifier.height(14.dp))
            Text("空间（${spaces.size}）",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // Each row passes s.name to onOpenSpace, so the name is what identifies the subview
            // and also becomes its header title. s.count is printed as given, without checking it
            // against tasks.
            for (s in spaces) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .clickable { onOpenSpace(s.name) }             // 点空间 → 进子视图看该空间任务
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📁", fontSize = 15.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(s.name, fontSize = 14.sp, modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${s.count}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(Modifier.width(6.dp))
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                }
            }
        }
    }
}

@Composable
private fun RowDivider() {
    // A 0.5 dp full-width line in outlineVariant at half alpha, placed only between task rows.
    Box(
        Modifier.fillMaxWidth().height(0.5.dp)
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    )
}
