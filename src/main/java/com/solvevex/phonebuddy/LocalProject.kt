/*
 * Immutable record of one locally stored project, compared by all fields.
 */
package com.solvevex.phonebuddy

data class LocalProject(
    val id: String,
    val name: String,
    val progress: Int,
    val status: String,
    val blocker: String,     // 卡点
    val next: String,        // 下一步
    val updated: String
)
