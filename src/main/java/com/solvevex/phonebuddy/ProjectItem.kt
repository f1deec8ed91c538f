package com.solvevex.phonebuddy

/** 项目条目 */
data class ProjectItem(
    val name: String,
    val progress: Int,
    val status: String,
    val blocker: String,
    val next: String,
    val updated: String
)
