/*
 * Starts checkUpdate a single time when this composable enters composition; the Unit key keeps
 * recomposition from restarting it, and the caller's states are passed through unchanged.
 */
package com.solvevex.phonebuddy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun CheckUpdateEffect(checking: MutableState<Boolean>, updateMsg: MutableState<String>, activity: MainActivity, update: MutableState<UpdateInfo?>) {
    // Silent update check once the effect starts
    LaunchedEffect(Unit) {
        checkUpdate(checking, updateMsg, activity, update, true)
    }
}
