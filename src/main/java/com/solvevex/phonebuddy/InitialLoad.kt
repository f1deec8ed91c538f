/*
 * Composable that, each time online becomes true, loads the tasks for the current space and then
 * the space list into the given states.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun InitialLoad(
    online: Boolean,
    currentSpaceDelegate: MutableState<String?>,
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    tasksLoadingDelegate: MutableState<Boolean>,
    tasksErrorDelegate: MutableState<String>,
    activity: MainActivity,
    tasksDelegate: MutableState<List<TaskItem>>,
    spacesDelegate: MutableState<List<SpaceItem>>
) {
    // Keyed on online, so each change restarts the effect and cancels a load still running from
    // before.
    LaunchedEffect(online) {
        if (online) {
            // currentSpaceDelegate is read once at launch; a later space change does not rerun
            // this effect.
            loadTasks(
                urlDelegate,
                deviceTokenDelegate,
                tasksLoadingDelegate,
                tasksErrorDelegate,
                activity,
                tasksDelegate,
                currentSpaceDelegate.value
            )
            // Runs only after loadTasks returns, because both calls are made in sequence in one
            // coroutine.
            loadSpaces(deviceTokenDelegate, activity, spacesDelegate)
        }
    }
}
