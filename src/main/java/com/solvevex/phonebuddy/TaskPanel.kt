/*
 * Draws a scrolling task sheet with a header close link and a task list section, and turns user
 * actions into calls on shared helpers. TaskPanel reads the task, space, loading, error and
 * current-space states once per composition and hands TaskListSection those plain values plus four
 * callbacks built here. The callbacks route to doNewTask, openTaskDetail, loadTasks and
 * loadSpaces, each given the caller's MutableState objects. Opening a task fills the detail states
 * and then sets tasksOpen to false, which is also all the close link does.
 */
package com.solvevex.phonebuddy

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Task panel whose state is all owned by the caller; every write here goes straight back into the
 * caller's MutableState objects.
 */
@Composable
internal fun TaskPanel(
    online: Boolean,
    activity: MainActivity,
    context: Context,
    tasksOpen: MutableState<Boolean>,
    tasks: MutableState<List<TaskItem>>,
    spaces: MutableState<List<SpaceItem>>,
    tasksLoading: MutableState<Boolean>,
    tasksError: MutableState<String>,
    currentSpace: MutableState<String?>,
    deviceToken: MutableState<String>,
    url: MutableState<String>,
    detailTitle: MutableState<String>,
    detailLines: MutableState<List<ChatLine>?>,
    detailMsg: MutableState<String>
) {
    // Height is capped at 88% of the incoming maximum, so an 800dp-tall slot gives a 704dp sheet.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.background,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.88f)
    ) {
        // Padding comes before verticalScroll, so the 16dp/14dp inset stays fixed while the
        // content inside it scrolls past the sheet's height.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title's weight(1f) takes all leftover width, which pushes the close link to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "任务",
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // Clickable sits before padding, so the 6dp around the text is part of the tap
                // area; tapping only clears tasksOpen and leaves tasks and detail state as they
                // are.
                Text(
                    text = "关闭",
                    modifier = Modifier
                        .clickable { tasksOpen.value = false }
                        .padding(6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
            }
            Spacer(Modifier.height(10.dp))
            // Reading these states here makes this panel recompose whenever any of them changes,
            // and TaskListSection only receives plain values.
            val taskList = tasks.value
            val spaceList = spaces.value
            val loading = tasksLoading.value
            val error = tasksError.value
            val space = currentSpace.value
            // currentSpace is passed as the state itself rather than the space snapshot, so the
            // call sees the selection current at click time; online is the value from this
            // composition.
            val onNewTask: () -> Unit = {
                doNewTask(
                    online, deviceToken, activity, context, currentSpace,
                    url, tasksLoading, tasksError, tasks, spaces
                )
            }
            // Detail state is filled before the panel closes.
            val onOpenTask: (TaskItem) -> Unit = { task ->
                openTaskDetail(detailTitle, detailLines, detailMsg, deviceToken, activity, task)
                tasksOpen.value = false
            }
            // Stores the new space before loading, so a later refresh reuses it. The load gets
            // newSpace directly.
            val onSpaceChange: (String?) -> Unit = { newSpace ->
                currentSpace.value = newSpace
                loadTasks(url, deviceToken, tasksLoading, tasksError, activity, tasks, newSpace)
            }
            // Reads currentSpace when clicked, not the snapshot from this composition, then calls
            // loadTasks for that space before loadSpaces refreshes the space list.
            val onRefresh: () -> Unit = {
                val selectedSpace = currentSpace.value
                loadTasks(url, deviceToken, tasksLoading, tasksError, activity, tasks, selectedSpace)
                loadSpaces(deviceToken, activity, spaces)
            }
            // Arguments are positional; loading and online are both Boolean, so swapping them
            // would still compile.
            TaskListSection(
                taskList, spaceList, loading, error, space, online,
                onNewTask, onOpenTask, onSpaceChange, onRefresh
            )
        }
    }
}
