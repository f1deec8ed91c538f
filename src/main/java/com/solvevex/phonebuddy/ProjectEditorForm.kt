/*
 * Renders a scrollable edit form whose fields and chips read from and write directly into five
 * caller-owned MutableState strings, so the caller sees every edit at once through the same
 * holders. Apart from the remembered scroll position, the form keeps no state of its own, so the
 * caller must create the holders and keep them across recompositions.
 */
package com.solvevex.phonebuddy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 编辑表单内容：名称、状态、进展、卡点与下一步。 */
internal class ProjectEditorForm(
    private val eNameState: MutableState<String>,
    private val eProgressState: MutableState<String>,
    private val eBlockerState: MutableState<String>,
    private val eNextState: MutableState<String>,
    private val eStatusState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The column scrolls because the two multi-line fields can grow taller than the screen.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = eNameState.value, onValueChange = { eNameState.value = it },
                label = { Text("任务名") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected only when the status equals its label exactly, so a status
                // outside these four leaves all chips unselected until one is tapped. Tapping the
                // selected chip writes the same value again, so it stays selected.
                listOf("待开始", "推进中", "卡住", "已完成").forEach { s ->
                    FilterChip(
                        selected = eStatusState.value == s,
                        onClick = { eStatusState.value = s },
                        label = { Text(s) },
                    )
                }
            }
            // Progress is kept to one line, while blocker and next step below wrap onto several
            // lines.
            OutlinedTextField(
                value = eProgressState.value, onValueChange = { eProgressState.value = it },
                label = { Text("进展（已完成的关键步骤）") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
            OutlinedTextField(
                value = eBlockerState.value, onValueChange = { eBlockerState.value = it },
                label = { Text("卡点（差什么）") }, singleLine = false, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
            OutlinedTextField(
                value = eNextState.value, onValueChange = { eNextState.value = it },
                label = { Text("下一步") }, singleLine = false, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
    }
}
