/*
 * Shows the shared detail title state in 15sp text, cut to at most two lines with a trailing
 * ellipsis.
 */
package com.solvevex.phonebuddy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun TaskDetailTitle(detailTitle: MutableState<String>) {
    Text(
        detailTitle.value,
        fontSize = 15.sp,
        overflow = TextOverflow.Ellipsis, maxLines = 2,
    )
}
