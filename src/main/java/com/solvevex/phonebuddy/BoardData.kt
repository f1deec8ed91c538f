package com.solvevex.phonebuddy

// 后端 /board 返回的数据结构
data class BoardData(
    val summary: String,
    val updatedAt: String,
    val done: Int,
    val blocked: Int,
    val note: String,
    val projects: List<ProjectItem>,
    val blockers: List<String>
)
