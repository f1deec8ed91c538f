/*
 * Draws the connection panel: a discovery button, a server address field, a pairing-code field and
 * a row with pair and disconnect buttons. Every value lives in a MutableState owned by the caller,
 * so the text fields write straight into it and any read here recomposes when it changes. The
 * click handlers get those same states: autoFind and doPair both receive findMsg, url,
 * deviceToken and showSettings, so whatever they store in findMsg is shown beneath the discovery
 * button.
 */
package com.solvevex.phonebuddy

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called inside a column layout; context goes only to
 * the discovery handler, while activity goes to both handlers.
 */
@Composable
fun ColumnScope.ConnectionPanel(
    context: Context,
    activity: MainActivity,
    discovering: MutableState<Boolean>,
    findMsg: MutableState<String>,
    url: MutableState<String>,
    deviceToken: MutableState<String>,
    showSettings: MutableState<Boolean>,
    pairCode: MutableState<String>,
    pairing: MutableState<Boolean>,
    status: MutableState<String>,
) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(text = "连接", fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))

                        Button(
                            onClick = { autoFind(context, discovering, findMsg, activity, url, deviceToken, showSettings) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            ConnectButtonLabel(discovering)
                        }

                        // Blank or whitespace-only messages skip both the spacer and the text, so
                        // the gap disappears again when findMsg is cleared.
                        if (findMsg.value.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(findMsg.value, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                        }

                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = url.value,
                            onValueChange = { url.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { UrlFieldLabel() },
                            singleLine = true,
                        )

                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = pairCode.value,
                            onValueChange = {
                                // Accept at most 6 characters and keep only the digits
                                if (it.length <= 6) {
                                    pairCode.value = it.filter(Char::isDigit)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { PairCodeFieldLabel() },
                            singleLine = true,
                        )

                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Button(
                                onClick = { doPair(pairing, pairCode, findMsg, url, activity, deviceToken, showSettings) },
                                modifier = Modifier.weight(1f),
                                enabled = !pairing.value,
                            ) {
                                DoPairButtonLabel(pairing)
                            }
                            OutlinedButton(
                                onClick = {
                                    BuddyBus.disconnect()
                                    status.value = "未连接"
                                },
                                modifier = Modifier.weight(1f),
                            ) {
                                DisconnectButtonLabel()
                            }
                        }
                    }
}

@Composable
private fun ConnectButtonLabel(discovering: MutableState<Boolean>) {
    Text(if (discovering.value) "正在找电脑…" else "自动找电脑")
}

@Composable
private fun UrlFieldLabel() {
    Text("电脑地址")
}

@Composable
private fun PairCodeFieldLabel() {
    Text("6 位配对码")
}

@Composable
private fun DoPairButtonLabel(pairing: MutableState<Boolean>) {
    Text(if (pairing.value) "正在配对…" else "配对")
}

@Composable
private fun DisconnectButtonLabel() {
    Text("断开")
}
