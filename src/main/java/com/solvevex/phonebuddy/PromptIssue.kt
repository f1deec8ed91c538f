package com.solvevex.phonebuddy

/** 检测出的一条问题 */
data class PromptIssue(val title: String, val count: Int, val ratio: Int,
                       val evidence: String, val fix: String)
