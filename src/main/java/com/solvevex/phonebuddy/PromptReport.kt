package com.solvevex.phonebuddy

/** 一次检测结果；score 可能为 null。 */
data class PromptReport(val count: Int, val score: Int?, val avgLen: Int,
                        val issues: List<PromptIssue>, val tip: String)
